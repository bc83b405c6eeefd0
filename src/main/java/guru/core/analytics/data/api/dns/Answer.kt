/*
 * Gson model of one DNS answer record; every field is nullable and stays null when absent from the
 * JSON.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class Answer(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: Int? = null,
    @SerializedName("TTL") val ttl: Int? = null,
    @SerializedName("data") val data: String? = null
)

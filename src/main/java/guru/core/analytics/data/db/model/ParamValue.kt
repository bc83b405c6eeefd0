/*
 * Gson-mapped parameter value with optional string, long and double fields, all null by default.
 */
package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

data class ParamValue(
    @SerializedName("s")
    val s: String? = null,
    @SerializedName("i")
    val i: Long? = null,
    @SerializedName("d")
    val d: Double? = null
) {
}

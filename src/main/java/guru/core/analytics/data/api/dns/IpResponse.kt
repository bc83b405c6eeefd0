/*
 * Gson wrapper for the resolve reply; answer stays null when "Answer" is missing.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class IpResponse(@SerializedName("Answer") val answer: List<Answer>? = null)

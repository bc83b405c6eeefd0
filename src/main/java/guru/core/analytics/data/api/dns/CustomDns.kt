/*
 * OkHttp resolver that tries the system DNS first, then a lookup through GoogleDnsApi, then a
 * remote-config lookup, each step running only after the previous one throws UnknownHostException.
 * The Google step wraps the suspend call in runBlocking, so it blocks whichever thread OkHttp
 * resolves on. An UnknownHostException from the last step propagates to the caller.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import guru.core.analytics.data.api.ServiceLocator
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

class CustomDns(private val context: Context) : Dns {
    private fun convert(address: String): ByteArray {
        return address.split(".").map { it.toInt().toByte() }.toByteArray()
    }

    private fun lookupByGoogleDns(hostname: String): List<InetAddress> {
        val googleDnsApi = ServiceLocator.provideGoogleDnsApi(context)
        val answer = runBlocking {
            // Keeps only type 1 (A, IPv4) records, the only kind convert can parse.
            googleDnsApi.ip(hostname).answer?.filter { it.type == 1 }
                ?.mapNotNull { it.data }
        }
        // Null or empty results throw so that lookup moves on to the next fallback.
        if (answer.isNullOrEmpty()) throw UnknownHostException("Broken Google dns lookup of $hostname")
        return answer.map { InetAddress.getByAddress(convert(it)) }
    }

    private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
        // TODO: remote config
        throw UnknownHostException("Broken remote config lookup of $hostname")
    }

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            try {
                lookupByGoogleDns(hostname)
            } catch (e: UnknownHostException) {
                lookupByRemoteConfig(hostname)
            }
        }
    }
}

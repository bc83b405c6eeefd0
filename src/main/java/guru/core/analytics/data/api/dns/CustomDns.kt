package guru.core.analytics.data.api.dns

import android.content.Context
import guru.core.analytics.data.api.ServiceLocator
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

class CustomDns(private val context: Context) : Dns {
    private fun convert(s: String): ByteArray {
        return s.split(".").map { it.toInt().toByte() }.toByteArray()
    }

    private fun lookupByGoogleDns(s: String): List<InetAddress> {
        val googleDnsApi = ServiceLocator.provideGoogleDnsApi(context)
        // Blocks the calling OkHttp thread until the suspending call returns.
        val answer = runBlocking {
            // Type 1 is an IPv4 A record, so convert only gets dotted quads.
            googleDnsApi.ip(s).answer?.filter { it.type == 1 }
                ?.mapNotNull { it.data }
        }
        if (answer.isNullOrEmpty()) throw UnknownHostException("Broken Google dns lookup of $s")
        return answer.map { InetAddress.getByAddress(convert(it)) }
    }

    private fun lookupByRemoteConfig(s: String): List<InetAddress> {
        // TODO: remote config
        throw UnknownHostException("Broken remote config lookup of $s")
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // Order: system DNS, Google DNS, remote config; only UnknownHostException advances a step,
        // other errors propagate.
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

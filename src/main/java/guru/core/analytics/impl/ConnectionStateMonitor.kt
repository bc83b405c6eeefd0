/*
 * Tracks whether any cellular or Wi-Fi network is up by registering itself as a
 * ConnectivityManager callback, keeping the answer in a BehaviorSubject that starts as false.
 * bindConnectionStateChanged seeds the state from a direct availability check and then registers.
 * The callbacks add networks to a set and remove them from it, emitting only when the boolean
 * flips and notifying EventHandler with NETWORK_AVAILABLE or NETWORK_LOST while callbacks are on.
 * Subscribers read the state through connectStateFlowable.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

import timber.log.Timber

object ConnectionStateMonitor: ConnectivityManager.NetworkCallback() {

    private const val TAG = "ConnectionStateMonitor"
    private val connectStateSubject = BehaviorSubject.createDefault(false)

    /**
     * Built on the first bind and reused by later binds.
     */
    private var networkRequest: NetworkRequest? = null
    /**
     * Holds the networks reported available and not yet lost; onLost uses it to tell when the last
     * one goes.
     */
    private val availableNetworks = HashSet<Network>()

    fun bindConnectionStateChanged(context: Context) {
        connectStateSubject.onNext(AndroidUtils.isInternetAvailable(context))
        if (networkRequest == null) {
            networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        }
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.registerNetworkCallback(networkRequest!!, this)
    }

    val connectStateFlowable: Flowable<Boolean>
        get() = connectStateSubject.toFlowable(BackpressureStrategy.DROP)

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("ConnectionStateMonitor_onAvailable")
        availableNetworks.add(network)
        // A second network that comes up while already connected only joins the set, with no
        // emission or notification.
        if (connectStateSubject.value != true) {
            connectStateSubject.onNext(true)
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_AVAILABLE)
            }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("ConnectionStateMonitor_onLost")
        // Only the loss of the last available network, and only a change from connected, emits
        // and notifies, so repeated losses report once.
        availableNetworks.remove(network)
        if (availableNetworks.isEmpty() && connectStateSubject.value != false) {
            connectStateSubject.onNext(false)
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_LOST)
            }
        }
    }

    fun unbindConnectionStateChanged(context: Context?) {
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(this)
    }
}

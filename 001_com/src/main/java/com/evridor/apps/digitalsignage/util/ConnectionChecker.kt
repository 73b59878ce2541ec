/*
 * Tracks device connectivity as LiveData. The constructor registers a network callback, then seeds
 * the status from the currently active network. Later onAvailable and onLost events post CONNECTED
 * or DISCONNECTED. Callers observe status or poll isOnline, and must call
 * unregisterNetworkCallback when done with the checker.
 */
package com.evridor.apps.digitalsignage.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class ConnectionChecker(context: Context) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)

    private val _status = MutableLiveData<ConnectionStatus>(ConnectionStatus.UNKNOWN)
    val status: LiveData<ConnectionStatus> = _status

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Network callbacks arrive off the main thread, so postValue is used; the update
            // reaches observers later on the main thread.
            _status.postValue( ConnectionStatus.CONNECTED)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            _status.postValue( ConnectionStatus.DISCONNECTED)
        }
    }

    /**
     * Reads the last value set on the main thread, so UNKNOWN, DISCONNECTED or a still-pending
     * post all give false.
     */
    fun isOnline(): Boolean = status.value == ConnectionStatus.CONNECTED

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Registration happens before the initial read below, so a callback's posted value can
            // later replace the seeded one.
            cm.registerDefaultNetworkCallback(networkCallback)
        } else {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                networkCallback
            )
        }
        // Set the initial status from the currently active network
        val activeNetwork = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(activeNetwork)
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // setValue must run on the main thread, so the checker has to be constructed there.
            _status.value = ConnectionStatus.CONNECTED
        } else {
            _status.value = ConnectionStatus.DISCONNECTED
        }
    }

    /**
     * Unregistering a callback that is not registered throws, so call this once per checker.
     */
    fun unregisterNetworkCallback() {
        cm.unregisterNetworkCallback(networkCallback)
    }
}

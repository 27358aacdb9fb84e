/*
 * Runs MainActivity under Robolectric and sends connectToOpenWifi with the SSID taken from the
 * "ssid" system property. It then reports a network, whose link carries the "ip" property's
 * address, as available to each registered callback. Last, it prints the answers to connect and to
 * disconnectWifiNetwork.
 */
package net.zalriria.marksetbot

import android.net.ConnectivityManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

// The start (README.md): MainActivity under Robolectric, with this playing Flutter and the Wi-Fi.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val connect = activity.send("connectToOpenWifi", mapOf("ssid" to System.getProperty("ssid")))
        val wifi = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Callbacks are read only after the connect call, so that the ones it registered are among
        // them.
        wifi.networkCallbacks.forEach {
            val network = ShadowNetwork.newInstance(1)
            wifi.setLinkProperties(network, linkWith(System.getProperty("ip")))
            it.onAvailable(network)
        }
        println("connectToOpenWifi -> ${connect.answers}")
        println("disconnectWifiNetwork -> ${activity.send("disconnectWifiNetwork").answers}")
    }
}

/*
 * Lets Flutter code join an open Wi-Fi network by SSID through a method channel and later leave
 * it, using the Android ConnectivityManager. A connect call first tears down any earlier request,
 * then asks for a Wi-Fi network that need not have internet access. It replies only once an IPv4
 * address is present, and then binds the whole process to that network. The two fields hold the
 * live callback and network, and disconnectWifiNetwork clears both, unbinds the process and
 * unregisters the callback.
 */
package net.zalriria.marksetbot

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address

class MainActivity : FlutterActivity() {
    private val tag = "WindFirmware"
    private val channelName = "marksetbottoolkit/wind_firmware"
    /**
     * Set as soon as a request is made, so a later disconnect can answer a pending reply and
     * unregister this callback.
     */
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only after a successful reply, and used by onLost to tell whether the lost network is
     * the one handed to Flutter.
     */
    private var activeWifiNetwork: Network? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        Log.i(tag, "Registering wind firmware method channel")

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "connectToOpenWifi" -> {
                    val ssid = call.argument<String>("ssid")
                    // A null or blank SSID is rejected before any system call.
                    if (ssid.isNullOrBlank()) {
                        result.error("missing_ssid", "SSID is required.", null)
                    } else {
                        connectToOpenWifi(ssid, result)
                    }
                }

                "disconnectWifiNetwork" -> {
                    disconnectWifiNetwork()
                    // Replies with success even when nothing was connected.
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun connectToOpenWifi(ssid: String, result: MethodChannel.Result) {
        // WifiNetworkSpecifier exists only from API 29 (Android 10), so older devices get an error
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error(
                "unsupported_android_version",
                "Wi-Fi OTA requires Android 10 or newer.",
                null,
            )
            return
        }

        // Any earlier pending connect is answered with an error through its callback's
        // onUnavailable before the new request starts.
        disconnectWifiNetwork()
        val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Ensures the Flutter result is answered exactly once across all the callbacks below.
        var resultSent = false
        lateinit var callback: ConnectivityManager.NetworkCallback

        // Replies once the network has a usable IPv4 address.
        fun completeIfReady(network: Network, properties: LinkProperties?) {
            if (resultSent) {
                return
            }
            // With no IPv4 address yet, this waits for a later onLinkPropertiesChanged to supply
            // one.
            val localIp = getIpv4Address(properties) ?: return
            resultSent = true
            activeWifiNetwork = network
            wifiNetworkCallback = callback
            // Sockets the process opens after this go over the joined network, until
            // disconnectWifiNetwork passes null.
            manager.bindProcessToNetwork(network)
            result.success(
                mapOf(
                    "localIp" to localIp,
                    "ssid" to ssid,
                ),
            )
        }

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (resultSent) {
                    return
                }
                completeIfReady(network, manager.getLinkProperties(network))
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                completeIfReady(network, linkProperties)
            }

            override fun onUnavailable() {
                if (resultSent) {
                    return
                }
                // Set before disconnecting, because disconnectWifiNetwork calls this same
                // onUnavailable again, and the flag makes that nested call return at once.
                resultSent = true
                disconnectWifiNetwork()
                result.error(
                    "wifi_connect_unavailable",
                    "Unable to connect to $ssid.",
                    null,
                )
            }

            override fun onLost(network: Network) {
                // Losses of other networks are ignored.
                if (network == activeWifiNetwork) {
                    disconnectWifiNetwork()
                }
            }
        }

        wifiNetworkCallback = callback
        // Callbacks run on the main thread, as replies must.
        manager.requestNetwork(request, callback, Handler(mainLooper))
    }

    private fun disconnectWifiNetwork() {
        // Answers a connect still waiting.
        wifiNetworkCallback?.onUnavailable()
        val manager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unbinds the process even if no network was ever bound.
        manager.bindProcessToNetwork(null)
        wifiNetworkCallback?.let {
            try {
                // An exception here, such as for a callback that was never registered, is
                // swallowed so the fields are still cleared.
                manager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        wifiNetworkCallback = null
        activeWifiNetwork = null
    }

    private fun getIpv4Address(linkProperties: LinkProperties?): String? {
        return linkProperties
            ?.linkAddresses
            ?.firstNotNullOfOrNull { linkAddress ->
                val address = linkAddress.address
                if (address is Inet4Address && !address.isLoopbackAddress) {
                    address.hostAddress
                } else {
                    null
                }
            }
    }
}

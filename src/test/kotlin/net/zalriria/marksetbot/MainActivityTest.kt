/*
 * Drives MainActivity through the wind-firmware channel helpers and plays the Wi-Fi side by
 * calling the registered NetworkCallback by hand. The checks cover the answers collected in Reply,
 * the network bound to the process and the callbacks still registered. Every read of
 * networkCallbacks follows a connect call.
 */
package net.zalriria.marksetbot

import android.net.ConnectivityManager
import android.os.Build
import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a fresh instance for each test, so each test builds its own activity on first
     * use, and manager and wifi follow it.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val manager by lazy { activity.getSystemService(ConnectivityManager::class.java)!! }
    private val wifi by lazy { shadowOf(manager) }
    /**
     * This one object is both the network handed to the callbacks and the one expected back from
     * boundNetworkForProcess.
     */
    private val network = ShadowNetwork.newInstance(7)
    /**
     * A join answers once, with the linked IPv4 address and the SSID that connect sends by
     * default.
     */
    private val joined = listOf(mapOf("localIp" to "192.168.4.2", "ssid" to "Wind-AP"))

    /**
     * The default SSID matches the one in joined; a null or blank SSID can be passed in to test
     * the missing case.
     */
    private fun connect(ssid: String? = "Wind-AP") = activity.send("connectToOpenWifi", mapOf("ssid" to ssid))

    @Test
    fun startsAsTheLauncherActivityWithTheLaunchTheme() {
        assertEquals("net.zalriria.marksetbot", activity.packageName)
        assertEquals(R.style.LaunchTheme, activity.themeResId)
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(R.drawable.launch_background, background.resourceId)
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
    }

    @Test
    fun connectBindsAndRepliesWhenTheNetworkIsAvailable() {
        val reply = connect()
        wifi.setLinkProperties(network, linkWith("192.168.4.2"))
        wifi.networkCallbacks.single().onAvailable(network)

        assertEquals(joined, reply.answers)
        assertEquals(network, manager.boundNetworkForProcess)
    }

    @Test
    fun connectWaitsForIpv4RepliesOnceAndDropsAnEarlierRequest() {
        connect("Old-AP")
        val reply = connect()
        // single() passing here shows the "Old-AP" request no longer has a callback registered.
        val callback = wifi.networkCallbacks.single()
        // With only an IPv6 and a loopback address, nothing is answered yet.
        callback.onLinkPropertiesChanged(network, linkWith("fe80::1", "127.0.0.1"))
        assertEquals(listOf<Any?>(), reply.answers)

        callback.onLinkPropertiesChanged(network, linkWith("fe80::1", "192.168.4.2"))
        // A second IPv4 change after the answer adds nothing, so answers keeps exactly one entry.
        callback.onLinkPropertiesChanged(network, linkWith("192.168.4.3"))
        assertEquals(joined, reply.answers)
    }

    @Test
    fun connectErrors() {
        // A blank SSID of one space counts as missing.
        assertEquals(listOf("missing_ssid"), connect(" ").answers)
        // At SDK 28, connect answers unsupported_android_version. The finally block resets SDK_INT
        // to 35 even if the assertion fails, so the rest of the test runs at that level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertEquals(listOf("unsupported_android_version"), connect().answers)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val reply = connect()
        wifi.networkCallbacks.single().onUnavailable()
        assertEquals(listOf("wifi_connect_unavailable"), reply.answers)
        // onUnavailable also unregisters the callback.
        assertEquals(setOf<Any>(), wifi.networkCallbacks)
    }

    @Test
    fun disconnectUnbindsAndUnregisters() {
        val waiting = connect()
        activity.send("disconnectWifiNetwork")
        // A disconnect while a connect is still waiting ends that connect with
        // wifi_connect_unavailable.
        assertEquals(listOf("wifi_connect_unavailable"), waiting.answers)
        connect()
        wifi.networkCallbacks.single().onLinkPropertiesChanged(network, linkWith("192.168.4.2"))

        // A disconnect answers success with null, unbinds the process and unregisters the
        // callback.
        assertEquals(listOf(null), activity.send("disconnectWifiNetwork").answers)
        assertNull(manager.boundNetworkForProcess)
        assertEquals(setOf<Any>(), wifi.networkCallbacks)
    }

    @Test
    fun losingOnlyTheBoundNetworkTearsDown() {
        connect()
        val callback = wifi.networkCallbacks.single()
        callback.onLinkPropertiesChanged(network, linkWith("192.168.4.2"))

        // Losing a different network, id 8, keeps the binding. Only losing the bound one unbinds
        // and unregisters.
        callback.onLost(ShadowNetwork.newInstance(8))
        assertEquals(network, manager.boundNetworkForProcess)
        callback.onLost(network)
        assertNull(manager.boundNetworkForProcess)
        assertEquals(setOf<Any>(), wifi.networkCallbacks)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method name the handler does not know is answered with notImplemented.
        assertEquals(listOf("notImplemented"), activity.send("flashFirmware").answers)
    }
}

package net.zalriria.marksetbot

import android.net.LinkAddress
import android.net.LinkProperties
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress

// The replies that the Flutter side receives; an error as its code.
class Reply : MethodChannel.Result {
    val answers = mutableListOf<Any?>()

    override fun success(result: Any?) { answers += result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += errorCode }

    override fun notImplemented() { answers += "notImplemented" }
}

// Sends a method call from the Flutter side on the wind-firmware channel.
fun MainActivity.send(method: String, arguments: Map<String, Any?>? = null) = Reply().also {
    flutterEngine.dartExecutor.binaryMessenger
        .send("marksetbottoolkit/wind_firmware", MethodCall(method, arguments), it)
}

fun linkWith(vararg addresses: String) = LinkProperties().apply {
    addresses.forEach { addLinkAddress(LinkAddress(InetAddress.getByName(it), 24)) }
}

/*
 * Stand-in for ML Kit's barcode scanner (com.google.mlkit:barcode-scanning), whose detector needs
 * Android's native library and cannot run on the JVM. Only the members CameraActivity calls: it
 * decodes QR codes from the image's luminance with ZXing and types a WIFI: code as TYPE_WIFI.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable

class Barcode(val valueType: Int, val wifi: WiFi?) {

    class WiFi(val ssid: String, val password: String?, val encryptionType: Int) {
        companion object {
            const val TYPE_OPEN = 1
            const val TYPE_WPA = 2
            const val TYPE_WEP = 3
        }
    }

    companion object {
        const val FORMAT_QR_CODE = 256
        const val TYPE_TEXT = 7
        const val TYPE_WIFI = 9
    }
}

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {

    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = setOf(format) + moreFormats.toSet()
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : Closeable {

    /** ZXing's reader holds no native resources, so there is nothing to release. */
    override fun close() {}

    /** Completes at once with the codes found: an empty list when there are none. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(if (Barcode.FORMAT_QR_CODE in options.formats) decode(image) else emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.rowStride, image.height, 0, 0, image.width, image.height, false
        )
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return emptyList()
        }
        return listOf(
            if (text.startsWith(WIFI_PREFIX)) Barcode(Barcode.TYPE_WIFI, wifiOf(text))
            else Barcode(Barcode.TYPE_TEXT, null)
        )
    }

    /** Reads WIFI:S:ssid;T:type;P:password;; where a backslash escapes the next character. */
    private fun wifiOf(text: String): Barcode.WiFi {
        val fields = HashMap<String, String>()
        val field = StringBuilder()
        var escaped = false
        for (c in text.substring(WIFI_PREFIX.length)) {
            when {
                escaped -> field.append(c).also { escaped = false }
                c == '\\' -> escaped = true
                c == ';' -> {
                    val entry = field.toString()
                    fields[entry.substringBefore(':')] = entry.substringAfter(':', "")
                    field.clear()
                }
                else -> field.append(c)
            }
        }
        val type = when (fields["T"]) {
            "WEP" -> Barcode.WiFi.TYPE_WEP
            null, "", "nopass" -> Barcode.WiFi.TYPE_OPEN
            else -> Barcode.WiFi.TYPE_WPA
        }
        return Barcode.WiFi(fields["S"] ?: "", fields["P"], type)
    }

    private companion object {
        const val WIFI_PREFIX = "WIFI:"
    }
}

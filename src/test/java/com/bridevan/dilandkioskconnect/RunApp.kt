/*
 * Runs the real app once under Robolectric, driving it through Phone. It scans a QR image given as
 * a PNG, joins the network, picks photos and keeps the kiosk server up for a while, printing the
 * screen after each step. Its inputs come from the qr, photos and seconds system properties.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackCamera
import java.io.File
import javax.imageio.ImageIO

/**
 * The app's start here, where Robolectric is the phone: it plays the system and the user around
 * the real app and prints what the screen shows at each step. Not a test; see the README:
 * mvn -B -q test -Dtest=RunApp -Dqr=kiosk.png -Dphotos=a.jpg,b.jpg -Dseconds=60
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    private fun luminance(png: File): BackCamera.Picture {
        val image = ImageIO.read(png)
        val luminance = ByteArray(image.width * image.height) {
            // The weighted sum of red, green and blue over 1000 gives 0 to 255: white gives 255,
            // stored as byte -1, and pure red gives 76245 / 1000 = 76.
            val rgb = image.getRGB(it % image.width, it / image.width)
            ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114)
                .div(1000).toByte()
        }
        return BackCamera.Picture(image.width, image.height, luminance)
    }

    @Test
    fun run() {
        val phone = RuntimeEnvironment.getApplication()
        shadowOf(phone).grantPermissions(Manifest.permission.CAMERA)
        BackCamera.install(phone)
        // Without a qr property the picture stays null.
        BackCamera.picture = System.getProperty("qr").orEmpty().takeIf { it.isNotEmpty() }
            ?.let { luminance(File(it)) }

        val main = Phone.launchMain()
        val activity = main.get()
        println("launched: " + Phone.screen(activity))
        val before = Phone.networkCallbacks(activity)
        // Up to ten seconds of frames; if nothing was scanned, back is pressed. A finished
        // scanner's result goes to MainActivity before the scanner is destroyed.
        Phone.runScanner(activity, seconds = 10, back = true).pause().stop().destroy()
        Phone.idleUntil(1) { Phone.snackbar(activity) != null }
        println("scanned: " + Phone.screen(activity))
        // Only requests made by this scan count; with none there is no network to join, and the
        // photo steps are skipped.
        val requests = Phone.networkCallbacks(activity) - before
        if (requests.isNotEmpty()) {
            Phone.networkAvailable(requests)
            println("network available: " + Phone.screen(activity))
            // Splitting an empty property yields one empty entry, which is dropped here.
            val photos = System.getProperty("photos").orEmpty().split(",").filter { it.isNotEmpty() }
            Phone.pickPhotos(activity, photos.map { File(it) })
            val picked = PhotosManager.getInstance(activity).selectedPhotos.map { it.name }
            println("photos picked $picked: " + Phone.screen(activity))
            println("serving on http://127.0.0.1:52000 for ${System.getProperty("seconds", "60")} s")
            // A condition that is never true keeps the main looper running for the whole period.
            Phone.idleUntil(System.getProperty("seconds", "60").toLong()) { false }
        }
        Phone.close(main)
        println("left the app")
    }
}

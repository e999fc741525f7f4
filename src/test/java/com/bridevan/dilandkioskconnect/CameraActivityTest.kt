/*
 * Drives CameraActivity through Robolectric with a stub back camera whose frames show a generated
 * QR picture. Each test gets camera permission and a fresh MainActivity, which starts the scanner
 * for a result. The test then either runs that scanner with frames through Phone, or builds it
 * without frames to try permissions and the menu. Results are checked on the scanner itself, with
 * the WiFiNetwork read back through a parcel as the caller would receive it. Teardown destroys
 * whatever scanner the test left, then MainActivity, then CameraX's process-wide provider.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import androidx.camera.lifecycle.ProcessCameraProvider
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import stubs.BackCamera
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private lateinit var main: ActivityController<MainActivity>
    /**
     * Null until a test builds a scanner; kept so teardown can destroy it.
     */
    private var camera: ActivityController<CameraActivity>? = null

    @Before
    fun launch() {
        // Granted before launch so the scanner finds the permission already given, and the stub
        // camera is installed before any scanner binds to CameraX.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        BackCamera.install(RuntimeEnvironment.getApplication())
        main = Phone.launchMain()
    }

    @After
    fun close() {
        // A scanner that was never built or is already destroyed is skipped.
        camera?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        Phone.close(main)
        // Shuts down the process-wide CameraX provider so the next test binds afresh; a shutdown
        // not done within 10 seconds throws and fails teardown.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    private fun qr(text: String): BackCamera.Picture {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Row-major: index i is column i % 240, row i / 240, so index 241 is (1, 1). Dark modules
        // become 0 and light ones -1, which is 255 read as unsigned.
        val luminance = ByteArray(240 * 240) { if (matrix[it % 240, it / 240]) 0 else -1 }
        return BackCamera.Picture(240, 240, luminance)
    }

    /** Opens the CameraActivity that MainActivity started, without running it. */
    private fun openScanner(): CameraActivity {
        val intent = shadowOf(main.get()).nextStartedActivityForResult.intent
        // setup() creates, starts and resumes the scanner, but no frame is sent.
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().also { camera = it }.get()
    }

    /** The result as it comes to the caller: written to a parcel and read back. */
    private fun scannedNetwork(camera: CameraActivity): WiFiNetwork? {
        val parcel = Parcel.obtain()
        // Writing the whole result intent and reading it back checks that WiFiNetwork survives its
        // Parcelable round trip, not just the in-memory object.
        shadowOf(camera).resultIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(parcel)
            .getParcelableExtra(CameraActivity.READ_WIFI, WiFiNetwork::class.java)
    }

    @Test
    fun wifiCodeIsReturnedAsTheScannedNetwork() {
        BackCamera.picture = qr("WIFI:S:KioskNet;T:WPA;P:s3cret;;")
        val scanner = Phone.runScanner(main.get()).also { camera = it }.get()
        assertTrue(Phone.visible(scanner, R.id.cardView))
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(WiFiNetwork("KioskNet", "s3cret", "WPA"), scannedNetwork(scanner))
        assertTrue(Phone.visible(main.get(), R.id.txtMessages))
    }

    @Test
    fun otherCodesAreIgnoredAndScanningGoesOn() {
        BackCamera.picture = qr("https://example.com/kiosk")
        // Three seconds of frames of a non-WiFi code: the scanner must log the code's value type
        // and keep running, and since it never finishes, no result reaches MainActivity.
        val scanner = Phone.runScanner(main.get(), seconds = 3).also { camera = it }.get()
        assertTrue(ShadowLog.getLogsForTag("CameraActivity").any { it.msg == "Barcode value type 7" })
        assertFalse(scanner.isFinishing)

        // Fields come in another order and with escapes: the QR text Kiosk\;Net must come back as
        // Kiosk;Net, and pa\\ss as pa\ss.
        BackCamera.picture = qr("WIFI:T:WEP;S:Kiosk\\;Net;P:pa\\\\ss;;")
        // Sends one frame per looper slice until the scanner finishes, for up to ten seconds.
        assertTrue(Phone.idleUntil { scanner.isFinishing.also { if (!it) BackCamera.sendFrame() } })
        assertEquals(WiFiNetwork("Kiosk;Net", "pa\\ss", "WEP"), scannedNetwork(scanner))
    }

    @Test
    fun deniedCameraPermissionCancelsWithItsReason() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner()
        val request = shadowOf(scanner).lastRequestedPermission
        // Plays the user refusing the camera permission that the scanner asked for.
        scanner.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertEquals(100, shadowOf(scanner).resultIntent.getIntExtra(CameraActivity.RESULT_CANCELED_REASON, 0))
    }

    @Test
    fun settingsMenuItemIsConsumed() {
        // With the permission denied and the request left unanswered, the camera never starts and
        // the scanner stays open while the menu is tried.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner()
        val menu = RoboMenu(scanner)
        scanner.onCreateOptionsMenu(menu)
        assertEquals("Settings", menu.findItem(R.id.action_settings).title)
        // True means the activity handled the item, and it must not finish the scanner.
        assertTrue(scanner.onOptionsItemSelected(RoboMenuItem(R.id.action_settings)))
        assertFalse(scanner.isFinishing)
    }
}

/*
 * Tests MainActivity's steps from scan to ready: which of five views show, what snackbars say, and
 * which system calls it makes. Phone plays the scanner result, the network requests the activity
 * registers and their callbacks, and shadow WiFi state. Tests pinned to SDK 28 take the older
 * path, where a network is added to WifiManager and the connection is polled. A step is judged by
 * the ordered list of visible views, and the kiosk server by whether port 52000 on loopback
 * accepts a connection.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var main: ActivityController<MainActivity>
    /**
     * Read through the controller each time, since launch replaces main before every test.
     */
    private val activity get() = main.get()
    private val wifiManager get() = activity.getSystemService(WifiManager::class.java)
    private val network = WiFiNetwork("KioskNet", "kiosk-pass1", "WPA")

    @Before
    fun launch() {
        main = Phone.launchMain()
    }

    @After
    fun close() = Phone.close(main)

    private fun assertStep(vararg visibleIds: Int) {
        val ids = listOf(
            R.id.btnExit, R.id.btnScanQrCode, R.id.btnChooseImage, R.id.txtMessages, R.id.progressBar
        )
        // The filter keeps the order of ids, so callers list visible views in that order; any
        // extra or missing view fails.
        assertEquals(visibleIds.toList(), ids.filter { Phone.visible(activity, it) })
    }

    private fun assertSnackbar(text: Int) {
        // Waits up to ten seconds; if no snackbar shows, null is compared and the assertion fails.
        Phone.idleUntil { Phone.snackbar(activity) != null }
        assertEquals(activity.getString(text), Phone.snackbar(activity))
    }

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // One idle slice, so whatever the click posted to the main looper runs.
        Phone.idleUntil { true }
    }

    /** The phone is fully associated with KioskNet. */
    private fun connectToKioskNet() {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("KioskNet")
        // COMPLETED marks the association as finished, not just begun.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifiManager).setConnectionInfo(info)
    }

    /**
     * True only if a TCP connection to the server's port opens.
     */
    private fun kioskServerListening() = runCatching { Socket("127.0.0.1", 52000).close() }.isSuccess

    @Test
    fun opensOnTheScanStepWithTheScannerStarted() {
        assertStep(R.id.btnExit, R.id.btnScanQrCode)
        // peek leaves the started intent in place; the scanner is started as soon as the activity
        // is set up.
        val started = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(CameraActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun scannedNetworkIsRequestedThenServedOrAbandoned() {
        // An open network is requested too, and when the system reports it unavailable the
        // activity returns to the scan step.
        Phone.scan(activity, WiFiNetwork("OpenNet", null, "nopass")).single().onUnavailable()
        assertStep(R.id.btnExit, R.id.btnScanQrCode)

        // The first scan was consumed, so a new one is started before the next result.
        click(R.id.btnScanQrCode)
        val requests = Phone.scan(activity, network)
        // While the request is pending only the message shows, naming the network.
        assertStep(R.id.txtMessages)
        assertEquals(
            activity.getString(R.string.connecting_to_network, "KioskNet"),
            activity.findViewById<TextView>(R.id.txtMessages).text.toString()
        )
        // onAvailable moves to the ready step and starts the kiosk server.
        Phone.networkAvailable(requests)
        assertStep(R.id.btnExit, R.id.btnChooseImage)
        assertTrue(kioskServerListening())
    }

    @Test
    fun alreadyOnTheScannedNetworkGoesStraightToReady() {
        connectToKioskNet()
        // Already on the scanned SSID, no network request is registered.
        assertTrue(Phone.scan(activity, network).isEmpty())
        assertStep(R.id.btnExit, R.id.btnChooseImage)
    }

    @Test
    fun wifiOffAsksToEnableItInTheSettingsPanel() {
        wifiManager.isWifiEnabled = false
        Phone.scan(activity, network)
        // With WiFi off, a dialog asks first; its positive button opens the WiFi settings panel
        // for a result.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        var panel = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.Panel.ACTION_WIFI, panel.action)
        // The panel comes back cancelled with WiFi still off, so the scan is abandoned with a
        // snackbar.
        shadowOf(activity).receiveResult(panel, Activity.RESULT_CANCELED, null)
        assertSnackbar(R.string.wifi_not_enabled)
        assertStep(R.id.btnExit, R.id.btnScanQrCode)

        click(R.id.btnScanQrCode)
        Phone.scan(activity, network)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        panel = shadowOf(activity).nextStartedActivityForResult.intent
        // WiFi is turned on before the same cancelled result, and now the activity goes on to
        // request the network: the outcome follows the WiFi state, not the result code.
        wifiManager.isWifiEnabled = true
        shadowOf(activity).receiveResult(panel, Activity.RESULT_CANCELED, null)
        assertStep(R.id.txtMessages)
        assertEquals(1, Phone.networkCallbacks(activity).size)
    }

    @Test
    @Config(sdk = [28])
    fun beforeAndroid10TheNetworkIsAddedAndPolledUntilConnected() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Phone.scan(activity, WiFiNetwork("KioskNet", null, "nopass"))
        // On SDK 28 the progress bar also shows while polling.
        assertStep(R.id.txtMessages, R.id.progressBar)
        val added = wifiManager.configuredNetworks.single()
        // The SSID is stored in quotes, and a network scanned without a password gets no key and
        // key management NONE.
        assertEquals("\"KioskNet\"" to null, added.SSID to added.preSharedKey)
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))

        // Polling must notice the association on its own, since nothing calls back into the
        // activity.
        connectToKioskNet()
        assertTrue(Phone.idleUntil { Phone.visible(activity, R.id.btnChooseImage) })
        assertSnackbar(R.string.wifi_successfully_connected)
        assertTrue(kioskServerListening())
    }

    @Test
    @Config(sdk = [28])
    fun beforeAndroid10PollingGivesUpAfterSixtySeconds() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Starts the counter just short of the limit, so giving up comes well inside the ten
        // seconds idleUntil allows; afterwards the counter is reset to 0.
        activity.checkWiFiTimerExecutionTime = 59_500
        Phone.scan(activity, network)
        assertTrue(Phone.idleUntil { Phone.visible(activity, R.id.btnScanQrCode) })
        assertSnackbar(R.string.wifi_connection_failed)
        assertEquals(0, activity.checkWiFiTimerExecutionTime)
    }

    /**
     * Here the permission is not granted beforehand, so joining waits on a dialog.
     */
    @Test
    @Config(sdk = [28])
    fun locationPermissionIsAskedBeforeJoiningOnAndroid8And9() {
        Phone.scan(activity, network)
        // Declining the dialog abandons the scan.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertStep(R.id.btnExit, R.id.btnScanQrCode)

        click(R.id.btnScanQrCode)
        Phone.scan(activity, network)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        var request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertSnackbar(R.string.location_permission_denied)

        // After the denial the dialog shows again. This time the permission is granted both in the
        // shadow and in the result, so a later self-check agrees with the answer.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        // Only after the grant is the network added.
        assertEquals(listOf("\"KioskNet\""), wifiManager.configuredNetworks.map { it.SSID })
    }

    @Test
    fun cancelledScanTellsWhy() {
        // A cancelled scan with no data is reported as no valid code found.
        Phone.returnScan(activity, Activity.RESULT_CANCELED, null)
        assertSnackbar(R.string.no_valid_qr_code_found)
        click(R.id.btnScanQrCode)
        // A reason extra chooses a different message.
        Phone.returnScan(
            activity, Activity.RESULT_CANCELED,
            Intent().putExtra(CameraActivity.RESULT_CANCELED_REASON, CameraActivity.RESULT_CANCELED_REASON_NO_CAMERA_PERMISSIONS)
        )
        assertSnackbar(R.string.camera_permission_denied)
    }

    @Test
    fun exitFinishesAndDestroyingStopsTheServerAndPolling() {
        Phone.networkAvailable(Phone.scan(activity, network))
        assertTrue(kioskServerListening())
        click(R.id.btnExit)
        assertTrue(activity.isFinishing)
        // Destroying must close the server socket; otherwise binding port 52000 again would throw
        // and fail the test.
        main.pause().stop().destroy()
        ServerSocket(52000).close()
    }

    @Test
    @Config(sdk = [28])
    fun destroyingStopsThePolling() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Phone.scan(activity, network)
        // Waits until polling has counted at least 1000 before destroying, so it is known to be
        // running.
        assertTrue(Phone.idleUntil { activity.checkWiFiTimerExecutionTime >= 1000 })
        main.pause().stop().destroy()
        val elapsed = activity.checkWiFiTimerExecutionTime
        // The counter must stay the same over 1.2 seconds of real time after destroy.
        Thread.sleep(1200)
        assertEquals(elapsed, activity.checkWiFiTimerExecutionTime)
    }
}

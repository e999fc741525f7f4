/*
 * Walks the user through three steps: it scans a QR code in CameraActivity, joins the Wi-Fi
 * network read from it, then starts a local HTTP server and lets the user pick photos that are
 * handed to PhotosManager. currentStep and wifiNetwork are the shared state, and each path that
 * changes currentStep calls updateGUI afterwards so the visible buttons match the step. Joining
 * branches on API level: from Android 10 a WifiNetworkSpecifier request reports through callbacks,
 * while older versions add a WifiConfiguration and poll the connection with a Timer. Both branches
 * finish in onWiFiConnected or onWiFiConnectionFailed, which run on the UI thread.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.bridevan.dilandkioskconnect.customdialogs.MultiPhotoSelectionInfoDialog
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import com.bridevan.dilandkioskconnect.webserver.DiLandKioskConnectServer
import com.google.android.material.snackbar.Snackbar

import java.util.Timer
import java.util.TimerTask

/**
 * Implements the multi-photo dialog listener, so the dialog calls onConfirm here when the user
 * accepts it.
 */
class MainActivity : AppCompatActivity(),
    MultiPhotoSelectionInfoDialog.MultiPhotoSelectionInfoDialogListener {

    /**
     * Screen states of the flow; updateGUI maps each one to a fixed set of visible views.
     */
    enum class AppStep {
        TO_SCAN_QR_CODE,
        CONNECTING_TO_NETWORK,
        READY_TO_SEND,
    }

    private lateinit var httpServer: DiLandKioskConnectServer
    /**
     * Starting at TO_SCAN_QR_CODE makes the first updateGUI in onCreate show only the scan and
     * exit buttons.
     */
    private var currentStep: AppStep = AppStep.TO_SCAN_QR_CODE
    /**
     * Set from the camera result and cleared on failure; connectToNetwork dereferences it with !!,
     * so it must be set before any connection attempt.
     */
    private var wifiNetwork: WiFiNetwork? = null

    /**
     * Kept so onDestroy can cancel the polling timer of the pre-Android 10 path.
     */
    private var checkWiFiTimer: Timer? = null
    /**
     * Milliseconds the polling timer has waited; it is written from the timer thread and reset to
     * 0 on success or timeout.
     */
    var checkWiFiTimerExecutionTime: Long = 0

    /**
     * Launchers are registered as property initializers because registerForActivityResult has to
     * be called before the activity is started.
     */
    private val openCameraActivity: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a data intent does nothing, and the step stays where it was.
                result.data?.also { data ->
                    wifiNetwork = data.getParcelableExtra(CameraActivity.READ_WIFI)
                    // The step is switched before the permission check, so the connecting message
                    // is already on screen while the permission dialog is open.
                    currentStep = AppStep.CONNECTING_TO_NETWORK
                    updateGUI()
                    // Location permission is asked only on API 26 to 28; every other level goes
                    // straight to connectToWifi.
                    if (
                        getDeviceRequiresLocationPermission()
                        &&
                        !isLocationPermissionGranted()
                    ) {
                        showLocationPermissionInstructionsAlert()
                    } else {
                        connectToWifi()
                    }

                }
            } else {
                // Default message for any non-OK result; when data or the extra is missing, the
                // comparison below is false and this message stays.
                var msg = getString(R.string.no_valid_qr_code_found)
                if (
                    result.data?.getIntExtra(
                        CameraActivity.RESULT_CANCELED_REASON,
                        0
                    )
                    ==
                    CameraActivity.RESULT_CANCELED_REASON_NO_CAMERA_PERMISSIONS
                ) {
                    msg = getString(R.string.camera_permission_denied)
                }
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.mainLayout),
                    msg,
                    Snackbar.LENGTH_SHORT
                )
                    .setGestureInsetBottomIgnored(true)
                    .show()
            }
        }

    /**
     * Granting the permission resumes the connection; denying it only shows a message.
     */
    private val requestLocationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                connectToWifi()
            } else {
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.mainLayout),
                    getString(R.string.location_permission_denied),
                    Snackbar.LENGTH_SHORT
                )
                    .setGestureInsetBottomIgnored(true)
                    .show()
            }
        }

    /**
     * The result code is ignored, and the Wi-Fi state is read again after the panel closes; if
     * Wi-Fi is still off, the flow returns to the scan step.
     */
    private val openWifiSettingsPanel: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _: ActivityResult? ->
            val wifiManager =
                applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            if (wifiManager.isWifiEnabled) {
                connectToNetwork()
            } else {
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.mainLayout),
                    R.string.wifi_not_enabled,
                    Snackbar.LENGTH_SHORT
                )
                    .setGestureInsetBottomIgnored(true)
                    .show()
                currentStep = AppStep.TO_SCAN_QR_CODE
                updateGUI()
            }
        }

    private val openImagePickerActivity: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.GetMultipleContents()
        ) { uriList: List<Uri>? ->
            Log.d(TAG, "" + uriList)
            // For each URI, the display name is read from the first row of a content query, and
            // the decoded URI string becomes the photo id.
            uriList?.forEach { uri ->
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor.moveToFirst()
                    val fileName: String = cursor.getString(nameIndex)
                    PhotosManager.getInstance(this)
                        .addPhoto(
                            photoId = Uri.decode(uri.toString()),
                            photoName = fileName,
                            fileStream = contentResolver.openInputStream(uri)
                        )
                }
            }

        }


    /**
     * Sets up the layout and buttons, creates the server, and immediately opens the camera, so
     * scanning starts every time onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        openCameraActivity.launch(
            Intent(
                this@MainActivity,
                CameraActivity::class.java
            )
        )

        findViewById<Button>(R.id.btnChooseImage).setOnClickListener {
            // The info dialog is skipped once the user has chosen not to see it again; otherwise
            // onConfirm opens the picker after the dialog.
            if (SharedPreferenceManager.getInstance(this).multiPhotoDialogDontShowAgain) {
                openImagePickerActivity.launch("image/*")
            } else {
                showMultiPhotoSelectionInfoAlert()
            }
        }

        findViewById<Button>(R.id.btnScanQrCode).setOnClickListener {
            openCameraActivity.launch(
                Intent(
                    this,
                    CameraActivity::class.java
                )
            )
        }

        findViewById<Button>(R.id.btnExit).setOnClickListener {
            // Exit uses the normal back handling.
            onBackPressed()
        }

        // The server is only created here; it is started in onWiFiConnected and stopped in
        // onDestroy.
        httpServer = DiLandKioskConnectServer(PhotosManager.getInstance(this@MainActivity))

        updateGUI()
    }

    /**
     * Stops the server and cancels the polling timer if the pre-Android 10 path created one.
     */
    override fun onDestroy() {
        super.onDestroy()
        httpServer.stop()
        checkWiFiTimer?.cancel()
    }

    /**
     * Every branch sets all five views, so the screen never keeps leftovers from a previous step.
     */
    private fun updateGUI() {
        when (currentStep) {
            AppStep.TO_SCAN_QR_CODE -> {

                findViewById<Button>(R.id.btnExit).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnScanQrCode).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnChooseImage).visibility = View.GONE
                findViewById<TextView>(R.id.txtMessages).visibility = View.GONE
                findViewById<TextView>(R.id.txtMessages).text = ""
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            AppStep.CONNECTING_TO_NETWORK -> {

                findViewById<Button>(R.id.btnExit).visibility = View.GONE
                findViewById<Button>(R.id.btnScanQrCode).visibility = View.GONE
                findViewById<Button>(R.id.btnChooseImage).visibility = View.GONE
                findViewById<TextView>(R.id.txtMessages).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtMessages).text =
                    getString(R.string.connecting_to_network, wifiNetwork?.ssid)
                // The progress bar appears only below Android 10, where the app itself polls the
                // connection with the timer.
                findViewById<ProgressBar>(R.id.progressBar).visibility =
                    if (getDeviceSupportsNewConnectionAPI()) View.GONE else View.VISIBLE
            }

            AppStep.READY_TO_SEND -> {
                findViewById<Button>(R.id.btnExit).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnScanQrCode).visibility = View.GONE
                findViewById<Button>(R.id.btnChooseImage).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtMessages).visibility = View.GONE
                findViewById<TextView>(R.id.txtMessages).text = ""
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        }
    }

    /**
     * On Android 10 and later the user is sent to the Wi-Fi settings panel to turn Wi-Fi on; older
     * versions enable it directly and continue.
     */
    private fun connectToWifi() {
        val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (manager.isWifiEnabled) {
            connectToNetwork()
        } else {
            if (getDeviceSupportsNewConnectionAPI()) {
                //for android 10 users, ask user to enable it
                showEnableWiFiInstructionsAlert()
            } else {
                //for android <=9
                manager.setWifiEnabled(true)
                connectToNetwork()
            }
        }
    }

    /**
     * Does nothing new if the device is already on the scanned SSID; it reports success right away
     * instead.
     */
    private fun connectToNetwork() {
        val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!isConnectedToScannedWiFiNetwork()) {
            if (getDeviceSupportsNewConnectionAPI()) {
                // A WPA2 passphrase is set only when the code has a password; without one the
                // network is open.
                val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
                    .setSsid(wifiNetwork!!.ssid)
                    .apply { wifiNetwork!!.password?.let { setWpa2Passphrase(it) } }
                    .build()

                // Asks for a Wi-Fi transport that matches the specifier built above.
                val networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build()

                val connectivityManager =
                    applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

                // The callbacks do not run on the main thread, so both of them post their result
                // to the UI thread.
                connectivityManager.requestNetwork(
                    networkRequest,
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            runOnUiThread {
                                onWiFiConnected()
                            }
                        }

                        override fun onUnavailable() {
                            super.onUnavailable()
                            runOnUiThread {
                                onWiFiConnectionFailed()
                            }
                        }
                    }
                )
            } else {
                // WifiConfiguration needs quoted strings; an SSID Kiosk is stored as "Kiosk" with
                // the quotes included.
                val conf = WifiConfiguration()
                conf.SSID = "\"" + wifiNetwork!!.ssid + "\""
                // "WPA" sets a pre-shared key, "WEP" fills key slot 0 with no key management, and
                // any other type is added as an open network.
                when (wifiNetwork!!.type) {
                    "WPA" -> conf.preSharedKey = "\"" + wifiNetwork!!.password + "\""
                    "WEP" -> {
                        conf.wepKeys[0] = "\"" + wifiNetwork!!.password + "\""
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    }
                    else -> conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
                // Removes the configuration of the current network, adds the scanned one, then
                // disconnects and enables it with the disable-others flag before reconnecting.
                manager.removeNetwork(manager.connectionInfo.networkId)
                manager.saveConfiguration()
                val networkId = manager.addNetwork(conf)
                manager.disconnect()
                manager.enableNetwork(networkId, true)
                manager.reconnect()
                manager.saveConfiguration()
                // The timer thread is not a daemon; it keeps running until cancel is called on
                // success or timeout.
                val timer = Timer("WaitWiFiConnectionTimer", false)
                // The first check runs immediately (delay 0), then every CHECK_WIFI_TIMER_INTERVAL
                // ms until success or timeout cancels the timer and ends its thread.
                timer.scheduleAtFixedRate(
                        object : TimerTask() {
                            override fun run() {
                                // Runs on the timer thread, so UI work is posted with
                                // runOnUiThread.
                                val isConnected = isConnectedToScannedWiFiNetwork()
                                Log.d(
                                    TAG,
                                    "WaitWiFiConnectionTimer tick - isConnected: $isConnected"
                                )
                                if (isConnected) {
                                    timer.cancel()
                                    checkWiFiTimerExecutionTime = 0
                                    runOnUiThread {
                                        onWiFiConnected()
                                    }
                                    return
                                } else {
                                    // enable the scanned network again while waiting
                                    manager.enableNetwork(networkId, true)
                                }

                                // This runs on every tick that has not connected.
                                checkWiFiTimerExecutionTime += CHECK_WIFI_TIMER_INTERVAL

                                // With 500 ms steps and a 60000 ms limit, the 120th failed tick
                                // reaches the timeout; since the first tick runs at 0 ms, that is
                                // about 59500 ms after the start.
                                if (checkWiFiTimerExecutionTime >= CHECK_WIFI_TIMER_INTERVAL_TIMEOUT) {
                                    timer.cancel()
                                    checkWiFiTimerExecutionTime = 0
                                    runOnUiThread {
                                        onWiFiConnectionFailed()
                                    }
                                }

                            }
                        },
                        0,
                        CHECK_WIFI_TIMER_INTERVAL
                    )
                // Stored only after scheduling; onDestroy uses it to stop polling.
                checkWiFiTimer = timer
            }
        } else {
            // already connected to the scanned WiFi network
            onWiFiConnected()
        }
    }

    /**
     * Compares the scanned SSID with the current SSID, but only once the supplicant state is
     * COMPLETED, and returns false when nothing has been scanned.
     */
    internal fun isConnectedToScannedWiFiNetwork(): Boolean {
        return if (wifiNetwork == null) {
            false
        } else {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val connectedNetworkName = if (
                wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED
            ) {
                // WifiManager reports UTF-8 SSIDs in quotes, so "Kiosk" with quotes is trimmed to
                // Kiosk before the comparison.
                wifiManager.connectionInfo.ssid.trim('"')
            } else {
                ""
            }

            wifiNetwork!!.ssid == connectedNetworkName
        }
    }

    /**
     * Shows the send step and starts the HTTP server; the confirmation snackbar appears only below
     * Android 10.
     */
    internal fun onWiFiConnected() {
        currentStep = AppStep.READY_TO_SEND
        updateGUI()
        httpServer.start()
        if (!getDeviceSupportsNewConnectionAPI()) {
            Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.mainLayout),
                R.string.wifi_successfully_connected,
                Snackbar.LENGTH_SHORT
            )
                .setGestureInsetBottomIgnored(true)
                .show()
        }
    }

    /**
     * Clearing wifiNetwork makes isConnectedToScannedWiFiNetwork return false until the next scan.
     */
    internal fun onWiFiConnectionFailed() {
        currentStep = AppStep.TO_SCAN_QR_CODE
        updateGUI()
        wifiNetwork = null
        if (!getDeviceSupportsNewConnectionAPI()) {
            Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.mainLayout),
                R.string.wifi_connection_failed,
                Snackbar.LENGTH_SHORT
            )
                .setGestureInsetBottomIgnored(true)
                .show()
        }
    }

    /**
     * Reached only from the Android 10+ branch of connectToWifi; closing the panel triggers
     * openWifiSettingsPanel's callback.
     */
    private fun showEnableWiFiInstructionsAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.enable_wifi_dialog_title)
        builder.setMessage(R.string.enable_wifi_dialog_message)
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            openWifiSettingsPanel.launch(Intent(Settings.Panel.ACTION_WIFI))
        }
        builder.show()
    }

    /**
     * Cancel counts as a failed connection and returns the flow to the scan step.
     */
    private fun showLocationPermissionInstructionsAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.location_permission_required_title))
        builder.setMessage(getString(R.string.location_permission_required_message))
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            requestLocationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            onWiFiConnectionFailed()
        }
        builder.show()
    }

    private fun showMultiPhotoSelectionInfoAlert() {
        MultiPhotoSelectionInfoDialog.newInstance()
            .show(
                supportFragmentManager,
                MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT
            )
    }

    private fun isLocationPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            baseContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Android 10 is the level where WifiNetworkSpecifier requests are used instead of
     * WifiConfiguration.
     */
    private fun getDeviceSupportsNewConnectionAPI(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * True only for API 26, 27 and 28.
     */
    private fun getDeviceRequiresLocationPermission(): Boolean {
        return Build.VERSION.SDK_INT in arrayOf(
            Build.VERSION_CODES.O,
            Build.VERSION_CODES.O_MR1,
            Build.VERSION_CODES.P
        )
    }

    /**
     * Saves the don't-show-again choice before opening the picker, so the next button press skips
     * the dialog when it was checked.
     */
    override fun onConfirm(dontShowAgain: Boolean) {
        SharedPreferenceManager.getInstance(this)
            .setMultiPhotoDialogDontShowAgain(dontShowAgain)
        openImagePickerActivity.launch("image/*")
    }

    companion object {
        const val MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT =
            "MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT"

        private const val TAG = "MainActivity"

        /**
         * Polling period of the timer; together with the timeout below, it gives at most 120
         * checks.
         */
        private const val CHECK_WIFI_TIMER_INTERVAL: Long = 500 //ms
        private const val CHECK_WIFI_TIMER_INTERVAL_TIMEOUT: Long = 60000 //ms
    }

}

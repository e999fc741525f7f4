package com.bridevan.dilandkioskconnect

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import stubs.BackCamera
import stubs.Picker
import java.io.File
import java.time.Duration

/** Plays the phone's system around the app, for the tests and RunApp. */
object Phone {

    /** Launches MainActivity as the launcher does, with fresh process-wide singletons. */
    fun launchMain(): ActivityController<MainActivity> {
        for (singleton in listOf(PhotosManager::class.java, SharedPreferenceManager::class.java)) {
            singleton.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Launches MainActivity and plays a scan of the network and the system joining it. */
    fun launchReady(network: WiFiNetwork = WiFiNetwork("KioskNet", "kiosk-pass1", "WPA")) =
        launchMain().also { networkAvailable(scan(it.get(), network)) }

    /** Taps btnChooseImage, OK in the info dialog if it shows, and picks the files. */
    fun pickPhotos(activity: MainActivity, files: List<File>) {
        tapChooseImage(activity)
        infoDialog(activity)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        idleUntil { true }
        Picker.answer(activity, files)
    }

    fun tapChooseImage(activity: MainActivity) {
        activity.findViewById<Button>(R.id.btnChooseImage).performClick()
        idleUntil { true }
    }

    fun infoDialog(activity: MainActivity) = (activity.supportFragmentManager
        .findFragmentByTag(MainActivity.MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT) as DialogFragment?)
        ?.dialog as AlertDialog?

    fun close(main: ActivityController<MainActivity>) {
        if (!main.get().isDestroyed) main.pause().stop().destroy()
    }

    /** Answers the scanner that MainActivity started. */
    fun returnScan(activity: Activity, resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.component!!.className == CameraActivity::class.java.name)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
    }

    /**
     * Runs the CameraActivity that MainActivity started, with the back camera sending frames of
     * its picture, until it finishes or the time is up, when the user may press back; a finished
     * scanner's result goes back.
     */
    fun runScanner(main: Activity, seconds: Long = 10, back: Boolean = false): ActivityController<CameraActivity> {
        val request = shadowOf(main).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup()
        val scanned = idleUntil(seconds) { camera.get().isFinishing.also { if (!it) BackCamera.sendFrame() } }
        if (!scanned && back) camera.get().onBackPressed()
        if (camera.get().isFinishing) {
            val result = shadowOf(camera.get())
            shadowOf(main).receiveResult(request.intent, result.resultCode, result.resultIntent)
        }
        return camera
    }

    /** Returns a scanned network to MainActivity, and the network requests that this made. */
    fun scan(activity: Activity, network: WiFiNetwork): List<ConnectivityManager.NetworkCallback> {
        val before = networkCallbacks(activity)
        returnScan(activity, Activity.RESULT_OK, Intent().putExtra(CameraActivity.READ_WIFI, network))
        return networkCallbacks(activity) - before
    }

    fun networkCallbacks(activity: Activity) =
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()

    /** The system reports the requested network available. */
    fun networkAvailable(requests: List<ConnectivityManager.NetworkCallback>) =
        requests.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    /** Runs the main looper, its clock going with real time, until done() or the time is up. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun visible(activity: Activity, id: Int) =
        activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The newest snackbar's text, or null. */
    fun snackbar(activity: Activity): String? {
        val layout = activity.findViewById<ViewGroup>(R.id.mainLayout)
        return (layout.childCount - 1 downTo 0).firstNotNullOfOrNull {
            layout.getChildAt(it).findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        }?.text?.toString()
    }

    /** One line of what MainActivity shows. */
    fun screen(activity: Activity): String {
        val buttons = listOf(R.id.btnScanQrCode, R.id.btnChooseImage, R.id.btnExit)
            .filter { visible(activity, it) }
            .map { activity.findViewById<TextView>(it).text }
        val message = activity.findViewById<TextView>(R.id.txtMessages).text
        return "buttons: $buttons; message: \"$message\"; snackbar: ${snackbar(activity)}"
    }
}

/*
 * Runs a camera screen that scans QR codes and returns a scanned WiFi network to the activity that
 * started it. On creation it either starts the camera or asks for the camera permission. The
 * permission callback then either starts the camera or finishes with RESULT_CANCELED and a reason
 * code. Once started, CameraX binds a preview and an analysis use case to this activity's
 * lifecycle. Each analysis frame passes through QrCodeImageAnalyzer to an ML Kit scanner on
 * cameraExecutor. A WiFi barcode is packed into a WiFiNetwork extra under READ_WIFI and returned
 * with RESULT_OK, and the activity finishes.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraActivity : AppCompatActivity() {

    /**
     * Single background thread on which CameraX calls the analyzer, so analyze calls run one after
     * another; onDestroy shuts it down.
     */
    private lateinit var cameraExecutor: ExecutorService

    companion object {
        /**
         * Extra key under which the scanned WiFiNetwork is returned together with RESULT_OK.
         */
        const val READ_WIFI = "READ_WIFI"
        const val READ_URL = "READ_URL"

        /**
         * Extra key and value put on a RESULT_CANCELED result when the camera permission is
         * refused, so the caller can tell this case apart from a plain back press.
         */
        const val RESULT_CANCELED_REASON = "RESULT_CANCELED_REASON"
        const val RESULT_CANCELED_REASON_NO_CAMERA_PERMISSIONS = 100

        private const val TAG = "CameraActivity"

        /**
         * Request code matched in onRequestPermissionsResult to recognise the answer to this
         * activity's own request.
         */
        private const val MY_PERMISSIONS_REQUEST_CAMERA = 1

        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, MY_PERMISSIONS_REQUEST_CAMERA
            )
        }

        cameraExecutor = Executors.newSingleThreadExecutor()

    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    private fun startCamera() {
        // The provider future completes asynchronously; its listener runs on the main executor, so
        // views can be looked up and use cases bound on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val previewBuilder = Preview.Builder()
            // Preview and analysis both ask for 640x360; CameraX treats this as a target and may
            // pick the nearest size the camera supports.
            previewBuilder.setTargetResolution(Size(640, 360))

            val preview: Preview = previewBuilder.build()
            val previewView: PreviewView = findViewById(R.id.viewFinder)

            preview.setSurfaceProvider(previewView.surfaceProvider)

            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetResolution(Size(640, 360))
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor, QrCodeImageAnalyzer { imageProxy ->
                        imageProxy.image?.let {
                            // This code runs on cameraExecutor, so the view change is posted to
                            // the UI thread; the GONE check means only the first scanned frame
                            // changes the card's visibility.
                            runOnUiThread {
                                if (findViewById<CardView>(R.id.cardView).visibility == View.GONE) {
                                    findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
                                }
                            }

                            // The rotation is passed so ML Kit reads the frame upright whatever
                            // the device orientation is.
                            val inputImage =
                                InputImage.fromMediaImage(it, imageProxy.imageInfo.rotationDegrees)

                            // Restricting the scanner to QR codes keeps it from spending time on
                            // other barcode formats.
                            val options = BarcodeScannerOptions.Builder()
                                .setBarcodeFormats(
                                    Barcode.FORMAT_QR_CODE
                                )
                                .build()


                            val scanner = BarcodeScanning.getClient(options)

                            scanner.process(inputImage)
                                .addOnSuccessListener { barcodes ->
                                    Log.d(TAG, "Process success ${barcodes.size}")
                                    for (barcode in barcodes) {
                                        // The raw value of a WiFi code holds its password, so only the type is logged
                                        Log.d(TAG, "Barcode value type ${barcode.valueType}")
                                        // Only WiFi codes lead to a result; other value types are
                                        // just logged, and scanning goes on with the next frame.
                                        when (barcode.valueType) {
                                            Barcode.TYPE_WIFI -> {
                                                val intent = Intent()
                                                intent.putExtra(
                                                    READ_WIFI,
                                                    WiFiNetwork(
                                                        barcode.wifi!!.ssid,
                                                        barcode.wifi!!.password,
                                                        when (barcode.wifi!!.encryptionType) {
                                                            // The encryption type becomes a string: TYPE_OPEN
                                                            // gives "nopass", TYPE_WEP gives "WEP", and every
                                                            // other value, TYPE_WPA included, gives "WPA".
                                                            Barcode.WiFi.TYPE_OPEN -> "nopass"
                                                            Barcode.WiFi.TYPE_WEP -> "WEP"
                                                            else -> "WPA"
                                                        }
                                                    )
                                                )
                                                // The result is set before finish so the caller
                                                // receives the network in its activity result.
                                                setResult(RESULT_OK, intent)
                                                finish()
                                            }

                                        }
                                    }
                                }
                                .addOnFailureListener {
                                    Log.d(TAG, "Process failure")
                                }
                                .addOnCompleteListener {
                                    // The proxy must be closed after both success and failure, or
                                    // ImageAnalysis stops delivering frames. The per-frame scanner
                                    // is closed too, so its resources do not pile up.
                                    imageProxy.close()
                                    scanner.close()
                                }
                        }
                    })
                }

            // Select back camera as a default
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Binding can throw, for example when no back camera is available; the error is only
            // logged and the activity stays open without a preview.
            try {

                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider
                    .bindToLifecycle(
                        this, cameraSelector, preview, imageAnalyzer
                    )

            } catch (e: Exception) {
                Log.e(TAG, "Use case binding failed", e)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * True only when each permission in REQUIRED_PERMISSIONS is currently granted; the permission
     * callback also uses it instead of reading grantResults.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Other request codes are ignored.
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CAMERA -> {
                if (allPermissionsGranted()) {
                    startCamera()
                } else {
                    // Denied path: the caller gets RESULT_CANCELED with reason code 100 in
                    // RESULT_CANCELED_REASON.
                    val intent = Intent()
                    intent.putExtra(
                        RESULT_CANCELED_REASON,
                        RESULT_CANCELED_REASON_NO_CAMERA_PERMISSIONS
                    )
                    setResult(RESULT_CANCELED, intent)
                    finish()
                }
                return
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The settings item is consumed but does nothing.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Adapts a lambda to ImageAnalysis.Analyzer; it never closes the proxy itself, so the listener
     * must close it or no more frames arrive.
     */
    private class QrCodeImageAnalyzer(private val listener: (ImageProxy) -> Unit) :
        ImageAnalysis.Analyzer {

        override fun analyze(imageProxy: ImageProxy) {
            listener(imageProxy)
        }

    }

}

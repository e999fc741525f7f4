/*
 * Stand-in for the phone's back camera under Robolectric, which has no camera: registers one with
 * Robolectric's camera manager and puts a picture, as luminance bytes, into the YUV frames that
 * CameraX's ImageAnalysis reads. CameraX itself runs for real. Its two shadows are listed in
 * src/test/resources/robolectric.properties.
 */
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

object BackCamera {

    /** What the camera sees: width x height luminance bytes, drawn from the frame's top left. */
    class Picture(val width: Int, val height: Int, val luminance: ByteArray)

    @Volatile
    var picture: Picture? = null

    internal val readers = CopyOnWriteArrayList<ImageReader>()
    private val listenerField = ImageReader::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }

    fun install(context: Context) {
        readers.clear()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
            )
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
                    .build()
            )
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Sends one frame to the image analysis; false while no analyzer listens. */
    fun sendFrame(): Boolean {
        val reader = readers.lastOrNull { listenerField.get(it) != null } ?: return false
        val surface = reader.surface
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        return true
    }

    internal fun luminance(width: Int, height: Int): ByteArray {
        val frame = ByteArray(width * height) { 0xFF.toByte() }
        picture?.let { p ->
            for (y in 0 until minOf(height, p.height)) {
                System.arraycopy(p.luminance, y * p.width, frame, y * width, minOf(width, p.width))
            }
        }
        return frame
    }
}

@Implements(ImageReader::class)
class ShadowCameraImageReader : ShadowImageReader() {

    @field:RealObject
    private lateinit var reader: ImageReader

    @Implementation
    override fun nativeGetSurface(): Surface {
        BackCamera.readers.addIfAbsent(reader)
        return super.nativeGetSurface()
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCameraImage : ShadowImageReader.ShadowSurfaceImage() {

    /** I420 planes: Y holds the picture, U and V are neutral grey. */
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val width = getWidth()
        val height = getHeight()
        val chroma = ByteArray(width / 2 * (height / 2)) { 0x80.toByte() }
        return arrayOf(
            Plane(BackCamera.luminance(width, height), width),
            Plane(chroma, width / 2),
            Plane(chroma.copyOf(), width / 2)
        )
    }

    private class Plane(bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}

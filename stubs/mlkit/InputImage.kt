/*
 * Stand-in for ML Kit's InputImage (see Barcode.kt): keeps a copy of the image's luminance (Y) plane.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    internal val rowStride: Int,
    internal val width: Int,
    internal val height: Int
) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luminance = ByteArray(buffer.remaining()).also { buffer.get(it) }
            return InputImage(luminance, plane.rowStride, image.width, image.height)
        }
    }
}

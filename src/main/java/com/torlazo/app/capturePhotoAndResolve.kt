/*
 * Captures one photo from a stream and settles a React Native promise with the image as Base64
 * text. Bitmap photos are compressed to JPEG at quality 90. HEIC data is copied out of its buffer
 * and re-encoded the same way when the platform can decode it. Failures reported by the library
 * reject with CAPTURE_FAILED, and thrown exceptions reject with CAPTURE_ERROR.
 */
package com.torlazo.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.PhotoData
import java.io.ByteArrayOutputStream

internal suspend fun capturePhotoAndResolve(stream: Stream, promise: Promise) {
    try {
        val result = stream.capturePhoto()
        result.onSuccess { photo ->
            val jpegBytes = when (photo) {
                is PhotoData.Bitmap -> {
                    val out = ByteArrayOutputStream()
                    photo.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    out.toByteArray()
                }
                is PhotoData.HEIC -> {
                    val buf = photo.data
                    // Sizes the array to the bytes left between the buffer's position and limit;
                    // the get below advances the position, so the buffer ends up consumed.
                    val bytes = ByteArray(buf.remaining())
                    buf.get(bytes)
                    // Re-encode as JPEG when decodable, otherwise pass the raw HEIC bytes through
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap != null) {
                        val out = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        out.toByteArray()
                    } else bytes
                }
                else -> ByteArray(0)
            }
            // NO_WRAP keeps the Base64 text on one line with no inserted line breaks. A photo of
            // any other type encodes to an empty string.
            promise.resolve(Base64.encodeToString(jpegBytes, Base64.NO_WRAP))
        }
        result.onFailure { error, _ ->
            promise.reject("CAPTURE_FAILED", error.description)
        }
    } catch (e: Exception) {
        promise.reject("CAPTURE_ERROR", e.message, e)
    }
}

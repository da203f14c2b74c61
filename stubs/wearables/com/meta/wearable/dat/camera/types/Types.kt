// Stand-in for the glasses device SDK (com.meta.wearable.dat): the camera's types.
package com.meta.wearable.dat.camera.types

import com.meta.wearable.dat.core.types.DatError
import java.nio.ByteBuffer

enum class VideoQuality { LOW, MEDIUM, HIGH }

data class StreamConfiguration(val videoQuality: VideoQuality, val frameRate: Int)

enum class StreamState { STOPPED, STREAMING }

enum class StreamError(override val description: String) : DatError {
  SESSION_NOT_STARTED("the stream's session has not started"),
  NOT_STREAMING("the stream is not streaming"),
  NO_IMAGE("the camera has captured no image"),
}

/** A photo as the camera took it; other forms may follow. */
abstract class PhotoData {
  class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()

  class HEIC(val data: ByteBuffer) : PhotoData()
}

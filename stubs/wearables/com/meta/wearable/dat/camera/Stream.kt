// Stand-in for the glasses device SDK (com.meta.wearable.dat): the glasses' camera stream. A photo
// is the image that the simulated glasses' camera holds.
package com.meta.wearable.dat.camera

import android.graphics.BitmapFactory
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceSessionError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Stream internal constructor(private val session: DeviceSession, val configuration: StreamConfiguration) {
  private val mutableState = MutableStateFlow(StreamState.STOPPED)
  val state: StateFlow<StreamState> = mutableState
  /** The simulated glasses raise no hardware stream errors. */
  val errorStream: Flow<StreamError> = MutableSharedFlow()

  fun start(): DatResult<Unit> {
    if (session.state.value != DeviceSessionState.STARTED) return DatResult.failure(StreamError.SESSION_NOT_STARTED)
    mutableState.value = StreamState.STREAMING
    return DatResult.success(Unit)
  }

  fun stop() {
    mutableState.value = StreamState.STOPPED
  }

  fun close() {
    stop()
    if (session.stream === this) session.stream = null
  }

  suspend fun capturePhoto(): DatResult<PhotoData> {
    if (state.value != StreamState.STREAMING) return DatResult.failure(StreamError.NOT_STREAMING)
    val image = session.glasses.services.camera.capturedImage ?: return DatResult.failure(StreamError.NO_IMAGE)
    val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return DatResult.failure(StreamError.NO_IMAGE)
    return DatResult.success(PhotoData.Bitmap(bitmap))
  }
}

/** Adds the camera to a started session. */
fun DeviceSession.addStream(configuration: StreamConfiguration): DatResult<Stream> {
  if (state.value != DeviceSessionState.STARTED) return DatResult.failure(DeviceSessionError.SESSION_NOT_STARTED)
  return DatResult.success(Stream(this, configuration).also { stream = it })
}

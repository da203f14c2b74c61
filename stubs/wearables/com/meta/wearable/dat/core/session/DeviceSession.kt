// Stand-in for the glasses device SDK (com.meta.wearable.dat): a session on one simulated pair of
// glasses, to which the camera stream and the display are added.
package com.meta.wearable.dat.core.session

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.removeDisplay
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class DeviceSessionState { IDLE, STARTED, STOPPED }

class DeviceSession internal constructor(internal val glasses: MockGlasses) {
  private val mutableState = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = mutableState
  /** The simulated glasses stay linked while a session runs, so they raise no session errors. */
  val errors: Flow<DeviceSessionError> = MutableSharedFlow()

  internal var stream: Stream? = null
  internal var display: Display? = null

  fun start() {
    mutableState.value = DeviceSessionState.STARTED
  }

  /** Stops the session and what was added to it. */
  fun stop() {
    stream?.stop()
    removeDisplay()
    mutableState.value = DeviceSessionState.STOPPED
  }
}

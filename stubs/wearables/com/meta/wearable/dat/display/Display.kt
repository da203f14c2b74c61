// Stand-in for the glasses device SDK (com.meta.wearable.dat): the display of display-capable
// glasses. What is sent to it is what the simulated glasses show.
package com.meta.wearable.dat.display

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.display.types.DisplayState
import com.meta.wearable.dat.display.views.ContentScope
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Display internal constructor(private val glasses: MockGlasses) {
  private val mutableState = MutableStateFlow(DisplayState.STARTED)
  val state: StateFlow<DisplayState> = mutableState

  /** Replaces what the glasses show with the views that [content] lays out. */
  fun sendContent(content: ContentScope.() -> Unit): DatResult<Unit> {
    if (state.value != DisplayState.STARTED) return DatResult.failure(DeviceSessionError.DISPLAY_NOT_STARTED)
    glasses.screen = ContentScope().apply(content).views
    return DatResult.success(Unit)
  }

  internal fun stop() {
    mutableState.value = DisplayState.STOPPED
    glasses.screen = emptyList()
  }
}

/** Adds the display to a started session on display-capable glasses. */
fun DeviceSession.addDisplay(): DatResult<Display> {
  if (state.value != DeviceSessionState.STARTED) return DatResult.failure(DeviceSessionError.SESSION_NOT_STARTED)
  if (!glasses.model.hasDisplay) return DatResult.failure(DeviceSessionError.DISPLAY_UNSUPPORTED)
  return DatResult.success(Display(glasses).also { display = it })
}

fun DeviceSession.removeDisplay() {
  display?.stop()
  display = null
}

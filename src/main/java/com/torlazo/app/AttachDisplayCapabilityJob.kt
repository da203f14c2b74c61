/*
 * Attaches the display capability to a device session and wires the outcome into the module. On
 * success it stores the display and launches a collector in the module scope that records each
 * display state, emits it as an event and, on STARTED, completes the pending display waiters.
 * Returned or thrown failures both become onDisplayError events.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.display.addDisplay
import com.meta.wearable.dat.display.types.DisplayState
import kotlinx.coroutines.launch

internal class AttachDisplayCapabilityJob(
    private val session: DeviceSession,
    private val module: MetaGlassesModule,
) {
    suspend fun run() {
        try {
            val result = session.addDisplay()
            result.onSuccess { display ->
                module.display = display
                // Cancel any earlier collector first so that only one forwards display states;
                // otherwise repeated attaches would emit each change twice.
                module.displayStateJob?.cancel()
                module.displayStateJob = module.scope.launch {
                    // Forward display state changes and wake display waiters once it has started.
                    display.state.collect { displayState ->
                        module.latestDisplayState = displayState.name
                        module.sendEvent("onDisplayStateChange", displayState.name)
                        if (displayState == DisplayState.STARTED) {
                            // Completing and clearing under the same lock releases each waiter
                            // exactly once.
                            synchronized(module.displayReadyWaiters) {
                                module.displayReadyWaiters.forEach { it.complete("STARTED") }
                                module.displayReadyWaiters.clear()
                            }
                        }
                    }
                }
            }
            result.onFailure { error ->
                // The failure carries a DatException whose error describes what went wrong.
                val e = error as DatException
                val deviceError = e.error as DeviceSessionError
                module.sendEvent("onDisplayError", "addDisplay failed: ${deviceError.description}")
            }
        } catch (e: Exception) {
            // This also catches a failed cast above and uses fallback text when the exception has
            // no message.
            module.sendEvent("onDisplayError", e.message ?: "addDisplay threw")
        }
    }
}

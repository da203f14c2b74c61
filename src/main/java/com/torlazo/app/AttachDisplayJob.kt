/*
 * Opens a device session limited to display-capable devices and hooks it into the module before
 * starting it. Two collectors run in the module scope, and each replaces any earlier one. One
 * forwards session errors as onDisplayError events. The other attaches the display capability on
 * the first STARTED state and, on STOPPED, records and emits STOPPED and releases all display
 * waiters with that value. The promise resolves once start() returns, and it rejects when no
 * session is created or any step throws.
 */
package com.torlazo.app

import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.launch

internal class AttachDisplayJob(
    private val promise: Promise,
    private val module: MetaGlassesModule,
) {
    suspend fun run() {
        try {
            // Only devices that can drive a display are eligible for this session.
            val session = Wearables.createSession(
                selector = AutoDeviceSelector(deviceFilter = { device -> device.isDisplayCapable })
            ).getOrNull()

            // getOrNull turns a failed creation into null, which is rejected with a fixed message
            // instead of the underlying error.
            if (session == null) {
                promise.reject(
                    "DISPLAY_SESSION_ERROR",
                    "createSession failed — no display-capable device connected. Pair a Meta Ray-Ban Display and make sure it's worn and connected.",
                )
                return
            }

            module.displaySession = session

            module.displaySessionErrorJob?.cancel()
            module.displaySessionErrorJob = module.scope.launch {
                session.errors.collect { error ->
                    module.sendEvent("onDisplayError", error.name)
                }
            }

            // The state collector captures this flag, so later STARTED emissions do not attach the
            // display again. The flag is local to each run, so a new run attaches again.
            var addedDisplay = false
            module.displaySessionStateJob?.cancel()
            module.displaySessionStateJob = module.scope.launch {
                // Attach the display capability only on the first STARTED state.
                session.state.collect { state ->
                    if (state == DeviceSessionState.STARTED && !addedDisplay) {
                        addedDisplay = true
                        module.attachDisplayCapability(session)
                    }
                    if (state == DeviceSessionState.STOPPED) {
                        // Session stopped: release everyone waiting for the display.
                        module.latestDisplayState = "STOPPED"
                        module.sendEvent("onDisplayStateChange", "STOPPED")
                        synchronized(module.displayReadyWaiters) {
                            module.displayReadyWaiters.forEach { it.complete("STOPPED") }
                            module.displayReadyWaiters.clear()
                        }
                    }
                }
            }

            // The collectors are already running when start() is called. Resolving with null only
            // means start() returned, not that the display has started.
            session.start()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DISPLAY_SESSION_ERROR", e.message, e)
        }
    }
}

/*
 * Creates and starts a device session for a promise-based caller, storing it on the module and
 * replacing the module's error and state-watching jobs with ones bound to it. The promise resolves
 * after start() returns; any failure rejects it with STREAM_ERROR.
 */
package com.torlazo.app

import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class StartStreamingCoroutine(
    private val promise: Promise,
    private val module: MetaGlassesModule,
) {

    suspend fun run() {
        try {
            // AutoDeviceSelector picks a currently-connected device.
            val session = Wearables.createSession(AutoDeviceSelector()).getOrNull()
            if (session == null) {
                promise.reject(
                    "STREAM_ERROR",
                    "createSession failed — no eligible/connected device. " +
                        "Wear the glasses and ensure they're connected in Meta AI."
                )
                return
            }
            module.deviceSession = session

            // Cancelling the previous job stops error collection for any earlier session.
            module.streamErrorJob?.cancel()
            module.streamErrorJob = module.scope.launch { collectSessionErrors(session, module) }

            // Wait for the session to transition to STARTED before attaching the stream.
            val streamAttached = AtomicBoolean()
            // A fresh flag per call lets each new session attach its stream once.
            module.sessionStateJob?.cancel()
            module.sessionStateJob = module.scope.launch {
                SessionStateCoroutine(session, module, streamAttached).run()
            }

            session.start()
            promise.resolve(null)   // streaming attaches asynchronously on STARTED
        } catch (e: Exception) {
            // Covers exceptions from session setup and start(); the cause is passed along.
            promise.reject("STREAM_ERROR", e.message, e)
        }
    }
}

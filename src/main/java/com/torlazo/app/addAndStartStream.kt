/*
 * Adds a camera stream to a device session and stores it on the module. It then launches
 * coroutines in the module's scope that watch the stream's state and errors, and finally starts
 * the stream. Failures are sent to the module as onStreamError events instead of being thrown.
 */
package com.torlazo.app

import com.meta.wearable.dat.camera.addStream
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.session.DeviceSession
import kotlinx.coroutines.launch

internal suspend fun addAndStartStream(session: DeviceSession, module: MetaGlassesModule) {
    try {
        val camera = session.addStream(
            StreamConfiguration(
                VideoQuality.MEDIUM,
                24
            )
        ).getOrNull()
        if (camera == null) {
            module.sendEvent("onStreamError", "addStream failed — camera capability could not be added.")
            return
        }
        module.stream = camera
        // Cancels any earlier state watcher first, so only the job for the newest stream keeps
        // reporting state.
        module.streamStateJob?.cancel()
        module.streamStateJob = module.scope.launch { StreamStateWatcher(camera, module).run() }
        module.scope.launch { collectStreamErrors(camera, module) }

        // A start failure comes back in the result rather than being thrown, so it needs its own
        // event; the catch below only sees thrown exceptions.
        camera.start().onFailure { err, _ ->
            module.sendEvent("onStreamError", err.description)
        }
    } catch (e: Exception) {
        module.sendEvent("onStreamError", e.message ?: "addStream threw")
    }
}

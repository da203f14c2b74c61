/*
 * Mirrors a camera stream's state into the module, storing and emitting each state. On STREAMING
 * it completes and clears the streaming waiters under their lock. run() suspends until the flow
 * ends or is cancelled.
 */
package com.torlazo.app

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState

internal class StreamStateWatcher(
    private val newStream: Stream,
    private val module: MetaGlassesModule,
) {
    suspend fun run() {
        newStream.state.collect { state ->
            module.latestStreamState = state.name
            module.sendEvent("onStreamStateChange", state.name)
            if (state == StreamState.STREAMING) {
                synchronized(module.streamingWaiters) {
                    module.streamingWaiters.forEach { it.complete("STREAMING") }
                    module.streamingWaiters.clear()
                }
            }
        }
    }
}

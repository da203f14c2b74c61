/*
 * Feeds a session's states into a SessionStateCollector that shares the caller's attach-once flag.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession
import java.util.concurrent.atomic.AtomicBoolean

class SessionStateCoroutine(
    private val session: DeviceSession,
    private val module: MetaGlassesModule,
    private val streamAttached: AtomicBoolean,
) {

    suspend fun run() {
        // Suspends until the flow ends or its job is cancelled.
        session.state.collect(
            SessionStateCollector(module, streamAttached, session)
        )
    }
}

package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession
import kotlin.jvm.internal.Ref

class SessionStateCoroutine(
    private val session: DeviceSession,
    private val module: MetaGlassesModule,
    private val streamAttached: Ref.BooleanRef,
) {

    /**
     * Suspends until the state flow completes or the job running it, sessionStateJob, is
     * cancelled.
     */
    suspend fun run() {
        session.state.collect(
            SessionStateCollector(module, streamAttached, session)
        )
    }
}

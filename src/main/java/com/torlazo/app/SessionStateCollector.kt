/*
 * Reacts to each session state by sending it as an onSessionStateChange event and, on the first
 * STARTED, attaching the session's stream through the module.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

class SessionStateCollector(
    private val module: MetaGlassesModule,
    private val streamAttached: AtomicBoolean,
    private val session: DeviceSession,
) : FlowCollector<DeviceSessionState> {

    override suspend fun emit(value: DeviceSessionState) {
        // The event goes out before the attach check, so STARTED is reported before attaching
        // begins.
        module.sendEvent("onSessionStateChange", value.name)
        // Attach the stream exactly once, on STARTED.
        if (value == DeviceSessionState.STARTED && !streamAttached.get()) {
            streamAttached.set(true)
            module.attachStream(session)
        }
    }
}

package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class SessionStateCollector(
    private val module: MetaGlassesModule,
    private val streamAttached: Ref.BooleanRef,
    private val session: DeviceSession,
) : FlowCollector<DeviceSessionState> {

    override suspend fun emit(value: DeviceSessionState) {
        module.sendEvent("onSessionStateChange", value.name)
        // Attach the stream exactly once, on STARTED.
        if (value == DeviceSessionState.STARTED && !streamAttached.element) {
            // The flag is shared with the launching call and set before attachStream, so a later
            // STARTED from this session never attaches again.
            streamAttached.element = true
            module.attachStream(session)
        }
    }
}

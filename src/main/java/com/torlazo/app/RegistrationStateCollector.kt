/*
 * Relays each registration state emitted by a flow to the module as an onRegistrationStateChange
 * event, using the module's own name for that state.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.flow.FlowCollector

internal class RegistrationStateCollector(private val module: MetaGlassesModule) : FlowCollector<RegistrationState> {
    override suspend fun emit(value: RegistrationState) {
        module.sendEvent("onRegistrationStateChange", module.registrationStateName(value))
    }
}

/*
 * Forwards each device session error from a flow to the module as an onStreamError event carrying
 * the error's name.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.types.DeviceSessionError
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSessionErrorCollector(private val module: MetaGlassesModule) : FlowCollector<DeviceSessionError> {
    override suspend fun emit(value: DeviceSessionError) {
        module.sendEvent("onStreamError", value.name)
    }
}

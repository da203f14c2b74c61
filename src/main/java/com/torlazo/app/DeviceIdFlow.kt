package com.torlazo.app

import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each set of device identifiers to its first element, if any.
class DeviceIdFlow(
    private val source: Flow<Set<DeviceIdentifier>>,
) : Flow<DeviceIdentifier?> {

    /**
     * Each collect starts a fresh collection of source; an empty set emits null.
     */
    override suspend fun collect(collector: FlowCollector<DeviceIdentifier?>) {
        source.collect(FirstDeviceIdCollector(collector))
    }
}

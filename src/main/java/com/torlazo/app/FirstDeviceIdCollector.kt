/*
 * Lets a collector of optional device identifiers receive sets, forwarding one element per set.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.flow.FlowCollector

class FirstDeviceIdCollector(
    private val collector: FlowCollector<DeviceIdentifier?>,
) : FlowCollector<Set<DeviceIdentifier>> {

    override suspend fun emit(value: Set<DeviceIdentifier>) {
        // Empty sets emit null.
        collector.emit(value.firstOrNull())
    }
}

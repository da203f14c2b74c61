/*
 * Turns each collected Device into its link-state enum name and forwards that string onward.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.types.Device
import kotlinx.coroutines.flow.FlowCollector

class LinkStateNameCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Device> {

    override suspend fun emit(value: Device) {
        collector.emit(value.linkState.name)
    }
}

package com.torlazo.app

import com.meta.wearable.dat.core.types.Device
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns device metadata updates into link-state strings for the downstream collector. */
internal class LinkStateMapFlow(
    private val upstream: Flow<Device>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Collecting upstream anew on each collect keeps this flow cold; LinkStateNameCollector
        // handles each value.
        upstream.collect(LinkStateNameCollector(collector))
    }
}

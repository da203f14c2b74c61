/*
 * Resolves a React Native promise with the first wearable device's link state, bounded by a
 * timeout. It uses a device already listed or waits for one to appear, then follows that device's
 * metadata through LinkStateMapFlow. Each distinct link-state string goes to
 * DeviceLinkStateEmitter until ConnectedCheck accepts one.
 */
package com.torlazo.app

import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.core.Wearables
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

internal suspend fun waitForDeviceLink(
    module: MetaGlassesModule,
    timeoutMs: Double,
    promise: Promise,
) {
    try {
        // Null means the timeout elapsed. The timeout is truncated to whole milliseconds, so
        // 1500.9 becomes 1500, and zero or a negative value times out at once.
        val result: String? =
            withTimeoutOrNull(timeoutMs.toLong()) {
                // Use an already known device, otherwise wait for the first one to appear.
                (
                    Wearables.devices.value.firstOrNull()
                        ?: Wearables.devices
                            .map { it.firstOrNull() }
                            .filterNotNull()
                            .first()
                    )
                    .let { id ->
                        Wearables.devicesMetadata[id]?.let { device ->
                            LinkStateMapFlow(device)
                                .distinctUntilChanged()
                                .onEach(DeviceLinkStateEmitter(module)::invoke)
                                .first(
                                    ConnectedCheck()::invoke,
                                )
                        } ?: return@withTimeoutOrNull "NO_METADATA"
                    }
            }
        // On timeout, this reports the first device's current link-state name, or TIMEOUT if no
        // device or metadata is known.
        promise.resolve(
            result ?: Wearables.devices.value.firstOrNull()?.let { Wearables.devicesMetadata[it]?.value?.linkState?.name }
                ?: "TIMEOUT",
        )
    } catch (e: Exception) {
        // Any exception, including cancellation of the calling coroutine, rejects with
        // WAIT_LINK_ERROR.
        promise.reject("WAIT_LINK_ERROR", e.message, e)
    }
}

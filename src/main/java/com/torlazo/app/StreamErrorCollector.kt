/*
 * Forwards each camera stream error to the module as an onStreamError event named after the error,
 * the same event session errors use.
 */
package com.torlazo.app

import com.meta.wearable.dat.camera.types.StreamError
import kotlinx.coroutines.flow.FlowCollector

internal class StreamErrorCollector(private val module: MetaGlassesModule) : FlowCollector<StreamError> {
    override suspend fun emit(value: StreamError) {
        module.sendEvent("onStreamError", value.name)
    }
}

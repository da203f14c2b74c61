/*
 * Collects a stream's error flow until it ends, reporting each error to the module.
 */
package com.torlazo.app

import com.meta.wearable.dat.camera.Stream

internal suspend fun collectStreamErrors(stream: Stream, module: MetaGlassesModule) {
    stream.errorStream.collect(StreamErrorCollector(module))
}

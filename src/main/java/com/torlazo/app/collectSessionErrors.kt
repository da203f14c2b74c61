/*
 * Suspends while the session's error flow runs, passing each error on to the module as an event.
 */
package com.torlazo.app

import com.meta.wearable.dat.core.session.DeviceSession

internal suspend fun collectSessionErrors(deviceSession: DeviceSession, module: MetaGlassesModule) {
    deviceSession.errors.collect(DeviceSessionErrorCollector(module))
}

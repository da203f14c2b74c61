/*
 * Sets the image URI that a mock device's camera returns as its captured photo, then resolves the
 * promise with null.
 */
package com.torlazo.app

import android.net.Uri
import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.mockdevice.api.MockDevice
import com.meta.wearable.dat.mockdevice.api.MockGlasses

internal suspend fun setMockCapturedImage(
    mockDevice: MockDevice,
    uriString: String,
    promise: Promise
) {
    try {
        (mockDevice as? MockGlasses)?.services?.camera?.setCapturedImage(Uri.parse(uriString))
        promise.resolve(null)
    } catch (e: Exception) {
        promise.reject("MOCK_IMAGE_ERROR", e.message, e)
    }
}

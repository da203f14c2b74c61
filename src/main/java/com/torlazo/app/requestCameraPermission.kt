/*
 * Reads the camera permission status through the Wearables API and resolves the promise with
 * GRANTED or DENIED. Lookup failures and thrown exceptions both reject with PERMISSION_ERROR.
 */
package com.torlazo.app

import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus

internal suspend fun requestCameraPermission(promise: Promise) {
    try {
        val status = Wearables.checkPermissionStatus(Permission.CAMERA)
        // Any status other than Granted is reported as DENIED.
        status.onSuccess { permStatus ->
            promise.resolve(if (permStatus == PermissionStatus.Granted) "GRANTED" else "DENIED")
        }
        status.onFailure { error, _ ->
            promise.reject("PERMISSION_ERROR", error.description)
        }
    } catch (e: Exception) {
        promise.reject("PERMISSION_ERROR", e.message, e)
    }
}

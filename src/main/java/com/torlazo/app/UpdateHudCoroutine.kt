/*
 * Sends a HUD payload, rendered by the module's renderHud, to the given display and settles the
 * promise with the result.
 */
package com.torlazo.app

import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.display.Display

internal class UpdateHudCoroutine(
    private val currentDisplay: Display,
    private val promise: Promise,
    private val module: MetaGlassesModule,
    private val hud: MetaGlassesModule.HudPayload,
) {

    suspend fun run() {
        try {
            // Render the full payload into the display content.
            val result = currentDisplay.sendContent { with(module) { renderHud(hud) } }
            // A failed result rejects with the error's description but no cause.
            result
                .onSuccess { promise.resolve(null) }
                .onFailure { error, _ -> promise.reject("HUD_SEND_ERROR", error.description) }
        } catch (e: Exception) {
            // Thrown exceptions also reject, cause attached.
            promise.reject("HUD_SEND_ERROR", e.message, e)
        }
    }
}

/*
 * Sends a link-state string through the module as onDeviceLinkStateChange.
 */
package com.torlazo.app

class DeviceLinkStateEmitter(
    private val module: MetaGlassesModule,
) {

    suspend fun invoke(linkState: String) {
        module.sendEvent("onDeviceLinkStateChange", linkState)
    }
}

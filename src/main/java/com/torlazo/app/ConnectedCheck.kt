/*
 * Reports whether a link-state name equals the exact string CONNECTED.
 */
package com.torlazo.app

class ConnectedCheck {

    suspend fun invoke(linkState: String): Boolean {
        return linkState == "CONNECTED"
    }
}

// Stand-in for the glasses device SDK (com.meta.wearable.dat): picks the device a session runs on.
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.types.Device

/** Selects the first connected device that passes [deviceFilter]. */
class AutoDeviceSelector(val deviceFilter: (Device) -> Boolean = { true })

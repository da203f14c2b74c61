// Stand-in for the glasses device SDK (com.meta.wearable.dat): the display's states.
package com.meta.wearable.dat.display.types

enum class DisplayState { STARTED, STOPPED }

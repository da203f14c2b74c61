// Stand-in for the glasses device SDK (com.meta.wearable.dat): simulated glasses. They link once
// powered on, unfolded and worn; their camera holds the image it captures, and their display keeps
// what it shows.
package com.meta.wearable.dat.mockdevice.api

import android.content.Context
import android.net.Uri
import com.meta.wearable.dat.core.types.Compatibility
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.display.views.View
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.MutableStateFlow

enum class GlassesModel(val productName: String, val deviceType: DeviceType, val hasDisplay: Boolean) {
  RAYBAN_META("Ray-Ban Meta", DeviceType.RAYBAN_META, false),
  RAYBAN_META_DISPLAY("Meta Ray-Ban Display", DeviceType.RAYBAN_META_DISPLAY, true),
}

class MockDeviceKitConfig

/** The glasses that a pairing gave, or null when it failed. */
class GlassesPairingResult internal constructor(private val glasses: MockGlasses?) {
  fun getOrNull(): MockGlasses? = glasses
}

interface MockDevice {
  fun powerOn()

  fun don()
}

class MockGlasses internal constructor(
    val model: GlassesModel,
    internal val identifier: DeviceIdentifier,
    context: Context,
) : MockDevice {
  private var poweredOn = false
  private var unfolded = false
  private var worn = false
  internal val metadata = MutableStateFlow(
      Device(model.productName, LinkState.DISCONNECTED, model.deviceType, "mock-1.0", Compatibility.COMPATIBLE, model.hasDisplay)
  )
  val services = Services(context)

  /** What the glasses' display shows now. */
  var screen: List<View> = emptyList()
    internal set

  override fun powerOn() {
    poweredOn = true
    updateLink()
  }

  fun unfold() {
    unfolded = true
    updateLink()
  }

  override fun don() {
    worn = true
    updateLink()
  }

  private fun updateLink() {
    val linkState = if (poweredOn && unfolded && worn) LinkState.CONNECTED else LinkState.DISCONNECTED
    metadata.value = metadata.value.copy(linkState = linkState)
  }

  class Services internal constructor(context: Context) {
    val camera = MockCamera(context)
  }

  class MockCamera internal constructor(private val context: Context) {
    internal var capturedImage: ByteArray? = null

    /** The camera captures this image from now on; it is read from [uri] at once. */
    fun setCapturedImage(uri: Uri) {
      capturedImage = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
          ?: throw FileNotFoundException(uri.toString())
    }
  }
}

// Stand-in for the glasses device SDK (com.meta.wearable.dat): the mock kit that pairs simulated
// glasses with the SDK, so that the app runs without real glasses or the companion app.
package com.meta.wearable.dat.mockdevice

import android.content.Context
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import com.meta.wearable.dat.mockdevice.api.GlassesPairingResult
import com.meta.wearable.dat.mockdevice.api.MockDevice
import com.meta.wearable.dat.mockdevice.api.MockDeviceKitConfig
import com.meta.wearable.dat.mockdevice.api.MockDeviceKitInterface
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import com.meta.wearable.dat.mockdevice.api.permissions.MockPermissions

class MockDeviceKit private constructor(private var context: Context) : MockDeviceKitInterface {
  private var pairings = 0

  override val pairedDevices: Collection<MockDevice>
    get() = Wearables.pairedGlasses

  override val permissions: MockPermissions
    get() = Wearables.permissions

  override var isEnabled = false
    private set

  /** Pairs new glasses, powered off; pairing fails while emulation is disabled. */
  override fun pairGlasses(model: GlassesModel): GlassesPairingResult {
    if (!isEnabled) return GlassesPairingResult(null)
    val glasses = MockGlasses(model, DeviceIdentifier("mock-${++pairings}"), context)
    Wearables.pair(glasses)
    return GlassesPairingResult(glasses)
  }

  override fun unpairDevice(device: MockDevice) {
    Wearables.unpair(device as MockGlasses)
  }

  override fun enable(config: MockDeviceKitConfig) {
    isEnabled = true
  }

  /** Unpairs every simulated device. */
  override fun disable() {
    pairedDevices.forEach(::unpairDevice)
    isEnabled = false
  }

  companion object {
    private var instance: MockDeviceKit? = null

    fun getInstance(context: Context): MockDeviceKit =
        (instance ?: MockDeviceKit(context).also { instance = it }).apply { this.context = context.applicationContext }
  }
}

package com.meta.wearable.dat.mockdevice.api

import com.meta.wearable.dat.mockdevice.api.permissions.MockPermissions
import java.io.IOException

/**
 * Mock DeviceKit Interface for testing without physical hardware.
 *
 * This interface simulates device behavior, enabling:
 * - Emulated pairing state tracking
 * - Simulation of connection/disconnection events
 * - Permission request emulation
 */
interface MockDeviceKitInterface {
  /** Paired devices. */
  val pairedDevices: Collection<MockDevice>

  /** Mock permissions configurable for testing. */
  val permissions: MockPermissions

  /**
   * Emulates user-pairing of new Mock Device.
   *
   * Returns a [GlassesPairingResult] on success.
   */
  fun pairGlasses(model: GlassesModel): GlassesPairingResult

  /** Emulates the unpairing (forget) of a device. */
  fun unpairDevice(device: MockDevice)

  /** Whether emulation is enabled. */
  val isEnabled: Boolean

  /** Enables emulation with a given [MockDeviceKitConfig]. */
  @Throws(IOException::class, InterruptedException::class)
  fun enable(config: MockDeviceKitConfig = MockDeviceKitConfig())

  /** Disables emulation. */
  fun disable()
}

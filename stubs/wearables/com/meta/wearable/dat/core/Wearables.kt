// Stand-in for the glasses device SDK (com.meta.wearable.dat): the SDK's entry point. It keeps the
// registration with the companion app, the paired glasses (simulated by mockdevice) and the
// permissions that the companion app granted.
package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import com.meta.wearable.dat.mockdevice.api.permissions.MockPermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Wearables {
  /** The companion app's permission screen: the Intent action and the permission's name. */
  const val ACTION_REQUEST_PERMISSION = "com.meta.wearable.dat.action.REQUEST_PERMISSION"
  const val EXTRA_PERMISSION = "com.meta.wearable.dat.extra.PERMISSION"

  private val mutableRegistrationState = MutableStateFlow(RegistrationState.UNAVAILABLE)
  val registrationState: StateFlow<RegistrationState> = mutableRegistrationState

  private val paired = linkedMapOf<DeviceIdentifier, MockGlasses>()
  private val mutableDevices = MutableStateFlow<Set<DeviceIdentifier>>(emptySet())
  val devices: StateFlow<Set<DeviceIdentifier>> = mutableDevices
  val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>>
    get() = paired.mapValues { it.value.metadata }

  internal val permissions = MockPermissions()
  internal val pairedGlasses: Collection<MockGlasses>
    get() = paired.values.toList()

  fun initialize(context: Context) {
    if (mutableRegistrationState.value == RegistrationState.UNAVAILABLE) {
      mutableRegistrationState.value = RegistrationState.AVAILABLE
    }
  }

  fun startRegistration(activity: Activity) {
    checkInitialized()
    mutableRegistrationState.value = RegistrationState.REGISTERED
  }

  fun startUnregistration(activity: Activity) {
    checkInitialized()
    mutableRegistrationState.value = RegistrationState.AVAILABLE
  }

  private fun checkInitialized() =
      check(mutableRegistrationState.value != RegistrationState.UNAVAILABLE) { "Wearables.initialize() was not called" }

  /** A session on the first connected glasses that the selector accepts. */
  fun createSession(selector: AutoDeviceSelector): DatResult<DeviceSession> {
    val glasses = paired.values.firstOrNull {
      val device = it.metadata.value
      device.linkState == LinkState.CONNECTED && selector.deviceFilter(device)
    } ?: return DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
    return DatResult.success(DeviceSession(glasses))
  }

  suspend fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus> =
      DatResult.success(permissions.get(permission))

  internal fun pair(glasses: MockGlasses) {
    paired[glasses.identifier] = glasses
    mutableDevices.value = paired.keys.toSet()
  }

  internal fun unpair(glasses: MockGlasses) {
    paired.remove(glasses.identifier)
    mutableDevices.value = paired.keys.toSet()
  }

  /** Asks the companion app for a permission; its answer comes back as an Activity result. */
  class RequestPermissionContract {
    fun createIntent(context: Context, input: Permission): Intent =
        Intent(ACTION_REQUEST_PERMISSION).putExtra(EXTRA_PERMISSION, input.name)

    fun parseResult(resultCode: Int, intent: Intent?): DatResult<PermissionStatus> =
        DatResult.success(if (resultCode == Activity.RESULT_OK) PermissionStatus.Granted else PermissionStatus.Denied)
  }
}

// Stand-in for the glasses device SDK (com.meta.wearable.dat): the permissions that the companion
// app has recorded for this app. Unset ones read as denied.
package com.meta.wearable.dat.mockdevice.api.permissions

import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus

class MockPermissions internal constructor() {
  private val statuses = mutableMapOf<Permission, PermissionStatus>()

  fun set(permission: Permission, status: PermissionStatus) {
    statuses[permission] = status
  }

  fun get(permission: Permission): PermissionStatus = statuses[permission] ?: PermissionStatus.Denied
}

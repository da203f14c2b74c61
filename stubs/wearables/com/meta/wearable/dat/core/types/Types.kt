// Stand-in for the glasses device SDK (com.meta.wearable.dat), written from this module's calls:
// the identifiers, metadata, states and results that the SDK hands to its callers.
package com.meta.wearable.dat.core.types

data class DeviceIdentifier(val identifier: String)

enum class LinkState { DISCONNECTED, CONNECTED }

enum class DeviceType { RAYBAN_META, RAYBAN_META_DISPLAY }

enum class Compatibility { COMPATIBLE }

/** What the SDK knows of one paired device. */
data class Device(
    val name: String,
    val linkState: LinkState,
    val deviceType: DeviceType,
    val firmwareInfo: String,
    val compatibility: Compatibility,
    val isDisplayCapable: Boolean,
)

enum class RegistrationState { UNAVAILABLE, AVAILABLE, REGISTERED }

enum class Permission { CAMERA }

enum class PermissionStatus { Granted, Denied }

/** An error the SDK reports, with a text for people. */
interface DatError {
  val description: String
}

enum class DeviceSessionError(override val description: String) : DatError {
  NO_ELIGIBLE_DEVICE("no connected device matches the selector"),
  SESSION_NOT_STARTED("the session has not started"),
  DISPLAY_UNSUPPORTED("the device has no display"),
  DISPLAY_NOT_STARTED("the display is not started"),
}

class DatException(val error: DatError) : Exception(error.description)

/** The outcome of an SDK call: a value, or an error. */
class DatResult<out T> private constructor(private val value: T?, private val error: DatError?) {
  fun getOrNull(): T? = value

  @Suppress("UNCHECKED_CAST")
  fun getOrDefault(default: @UnsafeVariance T): T = if (error == null) value as T else default

  @Suppress("UNCHECKED_CAST")
  fun onSuccess(action: (T) -> Unit): DatResult<T> = apply { if (error == null) action(value as T) }

  fun onFailure(action: (DatError, Throwable) -> Unit): DatResult<T> =
      apply { error?.let { action(it, DatException(it)) } }

  fun onFailure(action: (Throwable) -> Unit): DatResult<T> = apply { error?.let { action(DatException(it)) } }

  companion object {
    fun <T> success(value: T): DatResult<T> = DatResult(value, null)

    fun failure(error: DatError): DatResult<Nothing> = DatResult(null, error)
  }
}

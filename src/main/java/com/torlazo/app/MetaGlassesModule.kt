/*
 * Bridges React Native JavaScript to the Meta wearables toolkit on Android, exposing promise-based
 * methods for registration, camera permission, camera streaming and photo capture, a text HUD on
 * the glasses' display, muting of speech beeps, and a mock device. Most long-running work is
 * launched on one main-thread coroutine scope, often by handing this module to package-level
 * helpers that set its internal stream, session, display and job fields. Waiters for STREAMING and
 * display STARTED are deferreds kept in two lists, and the stop and detach methods complete them
 * with STOPPED. State changes reach JavaScript as string events through sendEvent, and initialize
 * (or enableMockMode) must run first so that registration changes are observed.
 */
package com.torlazo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.removeDisplay
import com.meta.wearable.dat.display.views.Alignment
import com.meta.wearable.dat.display.views.ContentScope
import com.meta.wearable.dat.display.views.Direction
import com.meta.wearable.dat.display.views.FlexBoxBackground
import com.meta.wearable.dat.display.views.TextColor
import com.meta.wearable.dat.display.views.TextStyle
import com.meta.wearable.dat.mockdevice.MockDeviceKit
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import com.meta.wearable.dat.mockdevice.api.MockDevice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// ──────────────────────────────────────────────────────────────────────────────
// MetaGlassesModule — Android bridge to the Meta Wearables Device Access Toolkit
//
// Covers: SDK lifecycle, registration, permission, camera stream, photo capture,
// the Display HUD, speech beep muting and mock mode.
//
// API notes:
//   - Wearables is an object → no getInstance()
//   - initialize() requires a Context arg
//   - registrationState is StateFlow<RegistrationState>
//   - devices is StateFlow<Set<DeviceIdentifier>>
// ──────────────────────────────────────────────────────────────────────────────
@Suppress("TooGenericExceptionCaught")
class MetaGlassesModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

  override fun getName(): String = "MetaGlassesModule"

  /**
   * Main dispatcher plus SupervisorJob: a failing child coroutine does not cancel its siblings,
   * and only scope.cancel() in onCatalystInstanceDestroy ends them all.
   */
  internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  private var mockDevice: MockDevice? = null
  /**
   * Collector for registration changes; observeRegistrationState cancels it before launching a new
   * one, so repeat calls never leave two collectors emitting duplicate events.
   */
  private var registrationStateJob: Job? = null
  internal var deviceSession: DeviceSession? = null
  internal var stream: Stream? = null
  internal var streamStateJob: Job? = null
  internal var streamErrorJob: Job? = null
  internal var sessionStateJob: Job? = null
  /**
   * Holds the one promise waiting on the interactive permission Activity; onActivityResult settles
   * and clears it, and while it is set any further interactive request is rejected.
   */
  private var pendingPermissionPromise: Promise? = null
  /**
   * Tracks whether beepStreams are currently muted, so repeated calls with the same value are
   * no-ops and teardown knows to restore sound.
   */
  private var beepMuted: Boolean = false

  // Streaming readiness waiter — see waitForStreaming().
  @Volatile internal var latestStreamState: String = "STOPPED"
  /**
   * Guarded by synchronized blocks wherever it is touched; each entry is a deferred that a
   * waitForStreaming call awaits.
   */
  internal val streamingWaiters = mutableListOf<CompletableDeferred<String>>()

  // ───── Display API state ─────────────────────────────────────────────────
  internal var display: Display? = null
  internal var displaySession: DeviceSession? = null
  internal var displayStateJob: Job? = null
  internal var displaySessionStateJob: Job? = null
  internal var displaySessionErrorJob: Job? = null
  @Volatile internal var latestDisplayState: String = "STOPPED"
  /**
   * Same waiter pattern as streamingWaiters, but for the display reaching STARTED; detachDisplay
   * completes every entry with STOPPED.
   */
  internal val displayReadyWaiters = mutableListOf<CompletableDeferred<String>>()

  // ───── RN Activity event wiring ──────────────────────────────────────────
  private val CAMERA_PERMISSION_REQUEST_CODE = 27812
  /**
   * Lazily built on first use; the same contract instance both creates the request Intent and
   * parses its result, which keeps the two sides consistent.
   */
  private val cameraPermissionContract by lazy { Wearables.RequestPermissionContract() }

  /** AudioStreams to silence while speech recognition is active. */
  private val beepStreams = intArrayOf(
      AudioManager.STREAM_MUSIC,
      AudioManager.STREAM_SYSTEM,
      AudioManager.STREAM_NOTIFICATION,
  )

  init {
    // Registers for Activity results so the camera permission screen started by
    // requestCameraPermissionInteractive can be answered in onActivityResult.
    reactContext.addActivityEventListener(this)
  }

  // ────────────────────────────────────────────────────────────────────────
  //  SDK Lifecycle
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun initialize(promise: Promise) {
    try {
      // The toolkit must be initialized before its registration flow is read, so observing starts
      // only after this call succeeds.
      Wearables.initialize(reactApplicationContext)
      observeRegistrationState()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("INIT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun register(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No foreground Activity available")
      return
    }
    try {
      // The promise resolves as soon as this call returns, not when registration finishes; the
      // outcome arrives later as an onRegistrationStateChange event.
      Wearables.startRegistration(activity)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("REGISTER_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun unregister(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No foreground Activity available")
      return
    }
    try {
      // As with register, resolution means only that unregistration was started.
      Wearables.startUnregistration(activity)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("UNREGISTER_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun getRegistrationState(promise: Promise) {
    try {
      // registrationState is a StateFlow — .value gives current snapshot
      val state = registrationStateName(Wearables.registrationState.value)
      promise.resolve(state)
    } catch (e: Exception) {
      promise.reject("STATE_ERROR", e.message, e)
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Diagnostics (devices is StateFlow<Set<DeviceIdentifier>>)
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    try {
      val diag = Arguments.createMap()
      val regState = Wearables.registrationState.value
      diag.putString("registrationState", registrationStateName(regState))

      // A snapshot of the known device ids; an empty set gives deviceCount 0 and an empty devices
      // array.
      val deviceIds = Wearables.devices.value
      diag.putInt("deviceCount", deviceIds.size)
      diag.putBoolean("mockMode", mockDevice != null)

      val devicesArray = Arguments.createArray()
      for (deviceId in deviceIds) {
        val devMap = Arguments.createMap()
        devMap.putString("id", deviceId.identifier)

        // Get device metadata — returns StateFlow<Device>?
        val deviceStateFlow = Wearables.devicesMetadata[deviceId]
        // A device id without a metadata entry still gets an entry with only id and sessionState.
        val device = deviceStateFlow?.value
        if (device != null) {
          devMap.putString("name", device.name)
          devMap.putString("linkState", device.linkState.name)
          devMap.putString("deviceType", device.deviceType.name)
          devMap.putString("firmware", device.firmwareInfo)
          devMap.putString("compatibility", device.compatibility.name)
          devMap.putBoolean("displayCapable", device.isDisplayCapable)
        }

        // Check session state
        try {
          // There is a single module-wide deviceSession, so every device entry reports the same
          // sessionState, or NO_SESSION when none is open.
          val session = deviceSession
          val sessionState = if (session != null) {
            session.state.value.name
          } else {
            "NO_SESSION"
          }
          devMap.putString("sessionState", sessionState)
        } catch (_: Exception) {}

        devicesArray.pushMap(devMap)
      }
      diag.putArray("devices", devicesArray)
      promise.resolve(diag)
    } catch (e: Exception) {
      promise.reject("DIAG_ERROR", e.message, e)
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Device Link
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun waitForDeviceLink(timeoutMs: Double, promise: Promise) {
    // The three-argument call resolves to the package-level helper, not back to this two-argument
    // method.
    scope.launch { waitForDeviceLink(this@MetaGlassesModule, timeoutMs, promise) }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Permissions
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun requestCameraPermission(promise: Promise) {
    // Fully qualified so the call goes to the package-level function; unqualified, it would
    // resolve to this member method and recurse.
    scope.launch { com.torlazo.app.requestCameraPermission(promise) }
  }

  @ReactMethod
  fun requestCameraPermissionInteractive(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No foreground Activity available")
      return
    }
    if (pendingPermissionPromise != null) {
      promise.reject("PERMISSION_IN_FLIGHT", "A permission request is already in progress")
      return
    }
    try {
      // Stored before the Activity starts so onActivityResult can find it; cleared on failure so
      // later requests are not blocked by PERMISSION_IN_FLIGHT.
      pendingPermissionPromise = promise
      val intent = cameraPermissionContract.createIntent(activity, Permission.CAMERA)
      activity.startActivityForResult(intent, CAMERA_PERMISSION_REQUEST_CODE)
    } catch (e: Exception) {
      pendingPermissionPromise = null
      promise.reject("PERMISSION_REQUEST_ERROR", e.message, e)
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Streaming (Photo Capture)
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun startStreaming(promise: Promise) {
    // Runs on the shared scope; the helper receives the module so it can set the stream and
    // session fields that capturePhoto and stopStreaming read.
    scope.launch { StartStreamingCoroutine(promise, this@MetaGlassesModule).run() }
  }

  /** Attaches the camera stream and its state listeners to the given session. */
  internal fun attachStream(session: DeviceSession) {
    scope.launch { addAndStartStream(session, this@MetaGlassesModule) }
  }

  /**
   * Resolves once the stream reports STREAMING, or with the latest stream
   * state when the timeout runs out first.
   */
  @ReactMethod
  fun waitForStreaming(timeoutMs: Double, promise: Promise) {
    // The timeout is truncated to whole milliseconds, e.g. 1500.9 becomes 1500; a zero or negative
    // timeout makes withTimeoutOrNull return null at once, so the promise resolves with
    // latestStreamState.
    scope.launch {
      // Fast path: already streaming
      if (latestStreamState == "STREAMING") {
        promise.resolve("STREAMING")
        return@launch
      }
      val deferred = CompletableDeferred<String>()
      synchronized(streamingWaiters) { streamingWaiters.add(deferred) }
      val result = withTimeoutOrNull(timeoutMs.toLong()) { deferred.await() }
      // Removed in every case, whether it completed or timed out, so the list holds only live
      // waiters.
      synchronized(streamingWaiters) { streamingWaiters.remove(deferred) }
      // On timeout the current state is returned rather than a rejection, so callers must check
      // the string, e.g. "STARTING" after 3000 ms.
      promise.resolve(result ?: latestStreamState)
    }
  }

  @ReactMethod
  fun capturePhoto(promise: Promise) {
    // Read once into a local so a concurrent stopStreaming setting stream to null cannot affect
    // the launched capture.
    val currentStream = stream
    if (currentStream == null) {
      promise.reject("NO_SESSION", "No active stream. Call startStreaming() and wait for STREAMING state.")
      return
    }
    scope.launch { capturePhotoAndResolve(currentStream, promise) }
  }

  @ReactMethod
  fun stopStreaming(promise: Promise) {
    try {
      // State and error collectors are cancelled before stream and session are stopped, so the
      // STOPPED events sent below are the last ones JavaScript receives.
      streamErrorJob?.cancel()
      streamErrorJob = null
      streamStateJob?.cancel()
      streamStateJob = null
      sessionStateJob?.cancel()
      sessionStateJob = null
      // Each stop and close sits in its own try so one failure cannot skip the rest of the
      // teardown.
      try { stream?.stop() } catch (_: Exception) {}
      try { stream?.close() } catch (_: Exception) {}
      stream = null
      try { deviceSession?.stop() } catch (_: Exception) {}
      deviceSession = null
      // Reset so a later waitForStreaming does not take its fast path on a stale STREAMING value.
      latestStreamState = "STOPPED"
      sendEvent("onStreamStateChange", "STOPPED")
      sendEvent("onSessionStateChange", "STOPPED")
      synchronized(streamingWaiters) {
        // Completing with STOPPED wakes every pending waitForStreaming at once, and each then
        // resolves STOPPED instead of waiting for its timeout.
        streamingWaiters.forEach { it.complete("STOPPED") }
        streamingWaiters.clear()
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("STOP_ERROR", e.message, e)
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Display HUD
  // ────────────────────────────────────────────────────────────────────────

  /**
   * Attaches a Display to the glasses. Resolves immediately when a display is
   * already attached; await STARTED before rendering.
   */
  @ReactMethod
  fun attachDisplay(promise: Promise) {
    // Only checks that a display object exists; the caller still has to wait for STARTED through
    // waitForDisplayReady before rendering.
    if (display != null) {
      promise.resolve(null)
      return
    }
    scope.launch { AttachDisplayJob(promise, this@MetaGlassesModule).run() }
  }

  /** Single-shot capability attach + state wiring against an open DeviceSession. */
  internal fun attachDisplayCapability(session: DeviceSession) {
    scope.launch { AttachDisplayCapabilityJob(session, this@MetaGlassesModule).run() }
  }

  /**
   * Returns once the display reaches STARTED (or on timeout, reporting the last
   * state).
   */
  @ReactMethod
  fun waitForDisplayReady(timeoutMs: Double, promise: Promise) {
    scope.launch {
      // Mirrors waitForStreaming: fast path when STARTED, otherwise a deferred is registered,
      // awaited with the truncated timeout, then removed.
      if (latestDisplayState == "STARTED") {
        promise.resolve("STARTED")
        return@launch
      }
      val deferred = CompletableDeferred<String>()
      synchronized(displayReadyWaiters) { displayReadyWaiters.add(deferred) }
      val result = withTimeoutOrNull(timeoutMs.toLong()) { deferred.await() }
      synchronized(displayReadyWaiters) { displayReadyWaiters.remove(deferred) }
      promise.resolve(result ?: latestDisplayState)
    }
  }

  @ReactMethod
  fun updateHud(payload: ReadableMap, promise: Promise) {
    // Captured locally, and the payload is parsed on the calling thread before launching, so the
    // coroutine works from fixed values.
    val activeDisplay = display
    if (activeDisplay == null) {
      promise.reject("NO_DISPLAY", "Display not attached. Call attachDisplay() and wait for STARTED first.")
      return
    }
    val hud = parseHudPayload(payload)
    scope.launch { UpdateHudCoroutine(activeDisplay, promise, this@MetaGlassesModule, hud).run() }
  }

  /**
   * Tears down the display capability and stops its DeviceSession.
   */
  @ReactMethod
  fun detachDisplay(promise: Promise) {
    try {
      // Collectors go first, then the display is removed from its session before the session
      // stops, matching the order used in onCatalystInstanceDestroy.
      displayStateJob?.cancel(); displayStateJob = null
      displaySessionStateJob?.cancel(); displaySessionStateJob = null
      displaySessionErrorJob?.cancel(); displaySessionErrorJob = null
      try { displaySession?.removeDisplay() } catch (_: Exception) {}
      display = null
      try { displaySession?.stop() } catch (_: Exception) {}
      displaySession = null
      latestDisplayState = "STOPPED"
      sendEvent("onDisplayStateChange", "STOPPED")
      synchronized(displayReadyWaiters) {
        displayReadyWaiters.forEach { it.complete("STOPPED") }
        displayReadyWaiters.clear()
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("DETACH_DISPLAY_ERROR", e.message, e)
    }
  }

  /** Reads the HUD fields from the JS payload, filling in defaults for missing ones. */
  private fun parseHudPayload(map: ReadableMap): HudPayload {
    // Returns null both for a missing key and for a key explicitly set to null, so either one gets
    // the default.
    fun str(key: String): String? =
        if (map.hasKey(key) && !map.isNull(key)) map.getString(key) else null
    // Example: a payload of only {agentStatus: "PAUSED"} yields agentLabel "Listening…",
    // actionableLabel "ASK" and three null optional fields.
    return HudPayload(
        agentStatus = str("agentStatus") ?: "LISTENING",
        agentLabel = str("agentLabel") ?: "Listening\u2026",
        actionableLabel = str("actionableLabel") ?: "ASK",
        actionableText = str("actionableText"),
        bestMatchName = str("bestMatchName"),
        bestMatchPrice = str("bestMatchPrice"),
    )
  }

  /**
   * Any status not listed, including the default LISTENING, gets the fallback glyph.
   */
  private fun statusGlyph(status: String): String = when (status) {
    "MATCH_FOUND" -> "\u2713"
    "PAUSED" -> "\u23f8"
    "UPDATING" -> "\u2026"
    else -> "\u25cf"
  }

  /** Lays out the HUD: status row, actionable card and an optional best-match card. */
  internal fun ContentScope.renderHud(hud: HudPayload) {
    // Outer column holding the status row and the cards; the numeric arguments are passed to the
    // toolkit's flexBox unchanged.
    flexBox(Direction.COLUMN, 10, padding = 16) {
      flexBox(Direction.ROW, 8, Alignment.CENTER, Alignment.CENTER) {
        text(statusGlyph(hud.agentStatus), TextStyle.BODY)
        text(hud.agentLabel, TextStyle.META, TextColor.SECONDARY)
      }
      flexBox(Direction.COLUMN, 4, padding = 14, background = FlexBoxBackground.CARD) {
        text(hud.actionableLabel, TextStyle.META, TextColor.SECONDARY)
        // A null actionableText shows placeholder text, so the actionable card is always drawn.
        text(hud.actionableText ?: "Listening to the conversation\u2026", TextStyle.BODY)
      }
      // The best-match card appears only when a name is present; a price without a name is never
      // shown.
      if (hud.bestMatchName != null) {
        flexBox(Direction.COLUMN, 4, padding = 14, background = FlexBoxBackground.CARD) {
          text("BEST MATCH", TextStyle.META, TextColor.SECONDARY)
          text(hud.bestMatchName, TextStyle.HEADING)
          if (hud.bestMatchPrice != null) {
            text(hud.bestMatchPrice, TextStyle.BODY)
          }
        }
      }
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Speech Beep Suppression
  // ────────────────────────────────────────────────────────────────────────

  /**
   * Mutes or unmutes speech recognition beeps by silencing the streams in
   * beepStreams.
   *
   *   setSpeechBeepMuted(true, promise)  → mute
   *   setSpeechBeepMuted(false, promise) → restore
   */
  @ReactMethod
  fun setSpeechBeepMuted(muted: Boolean, promise: Promise) {
    try {
      // Skips the audio work when the requested state already holds, so two mute calls cannot
      // stack up.
      if (muted == beepMuted) { promise.resolve(null); return }
      val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Fully silence (-100 adjustment) or restore (+100)
      val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
      for (streamType in beepStreams) {
        // A failure on one stream is swallowed and the rest are still adjusted; beepMuted is
        // updated afterwards regardless.
        try { am.adjustStreamVolume(streamType, direction, 0) } catch (_: Exception) {}
      }
      beepMuted = muted
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("BEEP_MUTE_ERROR", e.message, e)
    }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  Mock Mode
  // ────────────────────────────────────────────────────────────────────────

  @ReactMethod
  fun enableMockMode(promise: Promise) {
    scope.launch {
      try {
        val kit = MockDeviceKit.getInstance(reactApplicationContext)
        kit.enable()

        // pairGlasses returns a Result; getOrNull turns a failure into null, which becomes
        // MOCK_ERROR.
        val mockResult = kit.pairGlasses(GlassesModel.RAYBAN_META)
        val glasses = mockResult.getOrNull()
        if (glasses == null) {
          promise.reject("MOCK_ERROR", "pairGlasses failed")
          return@launch
        }

        // Stored before the device calls below, so getDiagnostics reports mockMode true even if
        // one of them throws.
        mockDevice = glasses
        glasses.powerOn()
        glasses.unfold()
        glasses.don()

        // Restarts registration observation so mock registration changes reach JavaScript even
        // when initialize was never called.
        observeRegistrationState()
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("MOCK_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun setMockCapturedImage(uriString: String, promise: Promise) {
    val glasses = mockDevice
    if (glasses == null) {
      promise.reject("NO_MOCK", "Mock mode not enabled. Call enableMockMode() first.")
      return
    }
    // Fully qualified for the same reason as requestCameraPermission: the member of this name
    // would otherwise call itself.
    scope.launch { com.torlazo.app.setMockCapturedImage(glasses, uriString, promise) }
  }

  // ────────────────────────────────────────────────────────────────────────
  //  react-native internals
  // ────────────────────────────────────────────────────────────────────────

  override fun onNewIntent(intent: Intent) {}

  private fun observeRegistrationState() {
    registrationStateJob?.cancel()
    // registrationState is StateFlow — use .collect { } on scope
    registrationStateJob = scope.launch {
      Wearables.registrationState.collect { state: RegistrationState ->
        sendEvent("onRegistrationStateChange", registrationStateName(state))
      }
    }
  }

  internal fun registrationStateName(state: RegistrationState): String {
    // Only REGISTERED maps through; every other state collapses to UNREGISTERED.
    return if (state == RegistrationState.REGISTERED) "REGISTERED" else "UNREGISTERED"
  }

  /**
   * Sends on React Native's device event emitter; data may be null.
   */
  internal fun sendEvent(eventName: String, data: String?) {
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, data)
  }

  override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ) {
    // Ignores results for other request codes, and results that arrive with no pending promise.
    if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return
    val promise = pendingPermissionPromise ?: return
    pendingPermissionPromise = null
    try {
      val status = cameraPermissionContract
          .parseResult(resultCode, data)
          .getOrDefault(PermissionStatus.Denied)
      val out = when (status) {
        PermissionStatus.Granted -> "GRANTED"
        else -> "DENIED"
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("PERMISSION_PARSE_ERROR", e.message, e)
    }
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the module; events
   * are emitted regardless, so both are no-ops.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  override fun onCatalystInstanceDestroy() {
    // Restore beeps if module tears down while muted
    if (beepMuted) {
      try {
        val am = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (streamType in beepStreams) {
          try { am.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {}
        }
      } catch (_: Exception) {}
      beepMuted = false
    }
    // Cancelling the scope stops every collector and pending coroutine before the stream and
    // sessions are stopped.
    scope.cancel()
    try { stream?.stop() } catch (_: Exception) {}
    try { stream?.close() } catch (_: Exception) {}
    try { deviceSession?.stop() } catch (_: Exception) {}
    try { displaySession?.removeDisplay() } catch (_: Exception) {}
    try { displaySession?.stop() } catch (_: Exception) {}
    stream = null
    deviceSession = null
    display = null
    displaySession = null
    mockDevice = null
  }

  /**
   * parseHudPayload always fills the first three fields; the nullable fields decide what the
   * actionable text and best-match card show.
   */
  internal data class HudPayload(
      val agentStatus: String,
      val agentLabel: String,
      val actionableLabel: String,
      val actionableText: String?,
      val bestMatchName: String?,
      val bestMatchPrice: String?,
  )
}

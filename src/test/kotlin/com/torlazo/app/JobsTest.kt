/*
 * Drives MetaGlassesModule through its @ReactMethods the way JS would, with one test per job it
 * offers. Each call goes through ModuleTest.call, which passes a RecordingPromise and then idles
 * the main looper. By the time an assertion runs, the promise has settled unless the module is
 * still waiting on time or on another event. Emitted events are read back from the host's list in
 * the order they were sent. The mock glasses kit supplies the devices, and Robolectric's
 * AudioManager holds the stream mute flags.
 */
package com.torlazo.app

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job, through the module's @ReactMethods as JS calls them. */
class JobsTest : ModuleTest() {
  private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * These are the three streams that setSpeechBeepMuted is expected to mute and restore together,
   * the same ones ExampleHost prints.
   */
  private val beepStreams = listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION)

  @Test
  fun `the package starts the module under its JS name`() {
    // This is the name JS looks the module up by.
    assertEquals("MetaGlassesModule", module.name)
    // NativeEventEmitter makes these two calls on the module; the test only checks that they don't
    // throw.
    module.addListener("onStreamStateChange")
    module.removeListeners(1)
  }

  @Test
  fun `initialize, register and unregister report the registration state`() {
    // toString gives "resolved null" only for a resolve with null, so this also checks that there
    // was no rejection.
    assertEquals("resolved null", call(method = module::initialize).toString())
    assertEquals("resolved null", call(method = module::register).toString())
    assertEquals("REGISTERED", call(method = module::getRegistrationState).value)
    call(method = module::unregister)
    assertEquals("UNREGISTERED", call(method = module::getRegistrationState).value)
    // One event is expected before register, carrying the AVAILABLE state that setup leaves, which
    // reads as UNREGISTERED; register and unregister each add one more.
    assertEquals(listOf("UNREGISTERED", "REGISTERED", "UNREGISTERED"), events("onRegistrationStateChange"))
  }

  @Test
  fun `diagnostics describe the mock glasses`() {
    call(method = module::enableMockMode)
    // registrationState is UNREGISTERED because this test never registers.
    val diag = call(method = module::getDiagnostics).value as ReadableMap
    assertEquals("UNREGISTERED", diag.getString("registrationState"))
    // Exactly one device, because enableMockMode pairs one pair of glasses and setup left none
    // from earlier tests.
    assertEquals(1, diag.getInt("deviceCount"))
    assertTrue(diag.getBoolean("mockMode"))
    val device = (diag.getArray("devices") as ReadableArray).getMap(0)
    assertEquals("Ray-Ban Meta", device.getString("name"))
    assertEquals("CONNECTED", device.getString("linkState"))
    assertEquals("RAYBAN_META", device.getString("deviceType"))
    // RAYBAN_META has no display, so displayCapable is false, and no stream or display session has
    // been started, so the state is NO_SESSION.
    assertFalse(device.getBoolean("displayCapable"))
    assertEquals("NO_SESSION", device.getString("sessionState"))
  }

  @Test
  fun `waitForDeviceLink resolves once the glasses connect`() {
    // Setup disabled the kit, so it is enabled here before pairing.
    kit.enable()
    val glasses = kit.pairGlasses(GlassesModel.RAYBAN_META).getOrNull()!!
    // The wait starts before the glasses are on, with a 5000 ms timeout; call lets no time pass,
    // so it stays pending.
    val link = call { module.waitForDeviceLink(5000.0, it) }
    glasses.powerOn()
    glasses.unfold()
    host.idle()
    // Powered on and unfolded is not yet connected; the link is expected only after don().
    assertFalse(link.settled)
    glasses.don()
    host.idle()
    assertEquals("CONNECTED", link.value)
    assertEquals(listOf("DISCONNECTED", "CONNECTED"), events("onDeviceLinkStateChange"))
  }

  @Test
  fun `camera permission comes from the companion app's screen`() {
    // Setup set CAMERA to Denied in the kit, so the check without a screen resolves DENIED.
    assertEquals("DENIED", call(method = module::requestCameraPermission).value)
    val asked = call(method = module::requestCameraPermissionInteractive)
    // The interactive request opens the companion app's screen for a result, and the test answers
    // it as the user would.
    val request = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(Wearables.ACTION_REQUEST_PERMISSION, request.intent.action)
    // RESULT_OK with the request's own code settles the promise as GRANTED; RulesTest shows that
    // results with other codes are ignored.
    host.context.onActivityResult(host.activity, request.requestCode, Activity.RESULT_OK, null)
    assertEquals("GRANTED", asked.value)
  }

  @Test
  fun `startStreaming streams from the connected glasses until stopStreaming`() {
    call(method = module::enableMockMode)
    assertTrue(call(method = module::startStreaming).settled)
    // A 1000 ms timeout that is expected to resolve at once, since the stream is already
    // streaming.
    assertEquals("STREAMING", call { module.waitForStreaming(1000.0, it) }.value)
    call(method = module::stopStreaming)
    // The session and the stream report start and stop under separate event names.
    assertEquals(listOf("STARTED", "STOPPED"), events("onSessionStateChange"))
    assertEquals(listOf("STREAMING", "STOPPED"), events("onStreamStateChange"))
  }

  @Test
  fun `capturePhoto resolves the captured image as Base64 JPEG`() {
    call(method = module::enableMockMode)
    // The mock camera's image is set to a 12 by 8 JPEG before streaming starts.
    call { module.setMockCapturedImage(jpegUri(12, 8), it) }
    call(method = module::startStreaming)
    // The result is Base64 with no line breaks; decoded, it must start with the JPEG marker bytes
    // FF D8 and keep the 12 by 8 size.
    val jpeg = Base64.decode(call(method = module::capturePhoto).value as String, Base64.NO_WRAP)
    assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    assertEquals(12 to 8, photo.width to photo.height)
  }

  @Test
  fun `the HUD shows the payload on display glasses until detached`() {
    val glasses = wearDisplayGlasses()
    assertEquals("resolved null", call(method = module::attachDisplay).toString())
    // Display readiness is expected to report STARTED within 1000 ms once attached.
    assertEquals("STARTED", call { module.waitForDisplayReady(1000.0, it) }.value)
    val payload = JavaOnlyMap.of("agentStatus", "MATCH_FOUND", "agentLabel", "Match", "actionableLabel", "SAY",
        "actionableText", "Ask for a size", "bestMatchName", "Runner", "bestMatchPrice", "$89")
    assertEquals("resolved null", call { module.updateHud(payload, it) }.toString())
    // Expected layout: MATCH_FOUND gives the check glyph before the label, then the action label
    // and text, then the best-match header, name and price, each card line prefixed with "| ".
    assertEquals(listOf("\u2713 Match", "| SAY", "| Ask for a size", "| BEST MATCH", "| Runner", "| $89"), shownLines(glasses))
    call(method = module::detachDisplay)
    // After detaching, the screen shows no lines.
    assertEquals(emptyList<String>(), shownLines(glasses))
    assertEquals(listOf("STARTED", "STOPPED"), events("onDisplayStateChange"))
  }

  @Test
  fun `setSpeechBeepMuted mutes and restores the beep streams`() {
    call { module.setSpeechBeepMuted(true, it) }
    assertTrue(beepStreams.all { audio.isStreamMute(it) })
    call { module.setSpeechBeepMuted(false, it) }
    // All three streams come back unmuted because the module muted them itself; RulesTest checks
    // that a stream muted by someone else stays muted.
    assertFalse(beepStreams.any { audio.isStreamMute(it) })
  }

  @Test
  fun `enableMockMode pairs worn glasses and setMockCapturedImage gives their camera an image`() {
    assertEquals("resolved null", call(method = module::enableMockMode).toString())
    val glasses = kit.pairedDevices.single() as MockGlasses
    assertEquals(GlassesModel.RAYBAN_META, glasses.model)
    // The glasses enableMockMode pairs are expected to be connected at once, which means already
    // worn.
    assertEquals(LinkState.CONNECTED, Wearables.devicesMetadata.values.single().value.linkState)
    assertEquals("resolved null", call { module.setMockCapturedImage(jpegUri(4, 4), it) }.toString())
    // setMockCapturedImage is expected to read the file and store its bytes as the glasses' camera
    // image.
    assertEquals(true, glasses.services.camera.capturedImage?.isNotEmpty())
  }

  @Test
  fun `teardown stops and closes the stream, stops the session and restores the beeps`() {
    call(method = module::enableMockMode)
    call(method = module::startStreaming)
    call { module.setSpeechBeepMuted(true, it) }
    // References are kept so that their state can still be checked after teardown drops them.
    val stream = module.stream!!
    val session = module.deviceSession!!
    host.teardown()
    assertEquals(StreamState.STOPPED, stream.state.value)
    // Closing a stream clears it from its session.
    assertNull(session.stream)
    assertEquals(DeviceSessionState.STOPPED, session.state.value)
    assertFalse(beepStreams.any { audio.isStreamMute(it) })
  }
}

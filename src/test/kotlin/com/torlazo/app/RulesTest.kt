/*
 * Checks the edges the jobs rest on: HUD defaults and card rules, glyphs, the registration
 * mapping, timeouts, the single in-flight permission request, rejection codes and unmuting. HUD
 * payloads are built with JavaOnlyMap.of, and what the display glasses show is read back. Time is
 * moved with call's millis and host.idle, so each timeout is checked to the millisecond.
 */
package com.torlazo.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.JavaOnlyMap
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : ModuleTest() {
  /**
   * No wait for display readiness follows attachDisplay; these tests expect updateHud to show
   * lines right after it settles.
   */
  private fun attachedDisplayGlasses() = wearDisplayGlasses().also {
    call(method = module::attachDisplay)
  }

  /**
   * JavaOnlyMap.of takes keys and values in turn, and hud() with no arguments is an empty map.
   */
  private fun hud(vararg keysAndValues: Any?) = JavaOnlyMap.of(*keysAndValues)

  @Test
  fun `missing HUD fields take their defaults, empty strings stay`() {
    val glasses = attachedDisplayGlasses()
    // An empty payload gives the dot with "Listening…", the ASK label and the listening text, with
    // no best-match card.
    call { module.updateHud(hud(), it) }
    assertEquals(listOf("\u25cf Listening\u2026", "| ASK", "| Listening to the conversation\u2026"), shownLines(glasses))
    // A null agentLabel still takes its default, while an empty actionableLabel is shown as "| "
    // with nothing after it.
    call { module.updateHud(hud("agentLabel", null, "actionableLabel", ""), it) }
    assertEquals(listOf("\u25cf Listening\u2026", "| ", "| Listening to the conversation\u2026"), shownLines(glasses))
  }

  @Test
  fun `the best-match card needs a name, and shows a price only beside it`() {
    val glasses = attachedDisplayGlasses()
    // A price with no name shows no card.
    call { module.updateHud(hud("bestMatchPrice", "$5"), it) }
    assertFalse(shownLines(glasses).contains("| BEST MATCH"))
    call { module.updateHud(hud("bestMatchName", "Lamp"), it) }
    // With a name and no price, the card ends at the name, so the last two lines are the header
    // and "| Lamp".
    assertEquals(listOf("| BEST MATCH", "| Lamp"), shownLines(glasses).takeLast(2))
  }

  @Test
  fun `each agent status has its glyph, unknown ones the dot`() {
    val glasses = attachedDisplayGlasses()
    val glyphs = mapOf("MATCH_FOUND" to "\u2713", "PAUSED" to "\u23f8", "UPDATING" to "\u2026",
        "LISTENING" to "\u25cf", "SLEEPING" to "\u25cf")
    for ((status, glyph) in glyphs) {
      call { module.updateHud(hud("agentStatus", status, "agentLabel", "x"), it) }
      // The status is the assertion message, so a failure names the status that drew the wrong
      // glyph.
      assertEquals(status, "$glyph x", shownLines(glasses).first())
    }
  }

  @Test
  fun `only REGISTERED reads as registered`() {
    val names = RegistrationState.values().map { module.registrationStateName(it) }
    // Expects the enum's first two values to read UNREGISTERED and only its third to read
    // REGISTERED.
    assertEquals(listOf("UNREGISTERED", "UNREGISTERED", "REGISTERED"), names)
  }

  @Test
  fun `waits that time out resolve the last state`() {
    // With no glasses paired, the wait resolves TIMEOUT after the full 1000 ms.
    val noGlasses = call(1000) { module.waitForDeviceLink(1000.0, it) }
    assertEquals("TIMEOUT", noGlasses.value)
    kit.enable()
    kit.pairGlasses(GlassesModel.RAYBAN_META).getOrNull()!!.powerOn()
    // Powered on but not worn: at 999 of 1000 ms the wait is still pending, and one more
    // millisecond resolves it with the current link state, DISCONNECTED.
    val notWorn = call(999) { module.waitForDeviceLink(1000.0, it) }
    assertFalse(notWorn.settled)
    host.idle(1)
    assertEquals("DISCONNECTED", notWorn.value)
    // 500.9 ms has already settled after 500 ms, so the fraction of a millisecond is dropped
    // rather than rounded up.
    assertEquals("STOPPED", call(500) { module.waitForStreaming(500.9, it) }.value)
    // With no stream or display session, both waits end with STOPPED.
    assertEquals("STOPPED", call(500) { module.waitForDisplayReady(500.0, it) }.value)
  }

  @Test
  fun `one interactive permission request at a time, settled only by its own result`() {
    val first = call(method = module::requestCameraPermissionInteractive)
    // A second request while the first screen is open rejects with PERMISSION_IN_FLIGHT, and the
    // first request stays pending.
    assertEquals("PERMISSION_IN_FLIGHT", call(method = module::requestCameraPermissionInteractive).code)
    val request = shadowOf(host.activity).nextStartedActivityForResult
    // A result carrying another request code leaves the pending request alone.
    host.context.onActivityResult(host.activity, request.requestCode + 1, Activity.RESULT_OK, null)
    assertFalse(first.settled)
    // RESULT_CANCELED settles the request as DENIED and frees the slot, so the next request is not
    // rejected as in flight.
    host.context.onActivityResult(host.activity, request.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("DENIED", first.value)
    assertFalse(call(method = module::requestCameraPermissionInteractive).code == "PERMISSION_IN_FLIGHT")
  }

  @Test
  fun `calls that need a stream, display, mock glasses or Activity reject without one`() {
    assertEquals("NO_SESSION", call(method = module::capturePhoto).code)
    assertEquals("NO_DISPLAY", call { module.updateHud(hud(), it) }.code)
    assertEquals("NO_MOCK", call { module.setMockCapturedImage("file:///none.jpg", it) }.code)
    // Pausing and destroying the host leaves no current Activity, which register, unregister and
    // the interactive request need.
    host.background()
    assertEquals("NO_ACTIVITY", call(method = module::register).code)
    assertEquals("NO_ACTIVITY", call(method = module::unregister).code)
    assertEquals("NO_ACTIVITY", call(method = module::requestCameraPermissionInteractive).code)
  }

  @Test
  fun `sessions need connected glasses of the right kind`() {
    // With no glasses connected, starting a stream is expected to reject.
    assertEquals("STREAM_ERROR", call(method = module::startStreaming).code)
    call(method = module::enableMockMode)
    // Now RAYBAN_META glasses are connected, but they have no display, so attachDisplay rejects.
    assertEquals("DISPLAY_SESSION_ERROR", call(method = module::attachDisplay).code)
  }

  @Test
  fun `stopStreaming and detachDisplay release their waiters with STOPPED`() {
    wearDisplayGlasses()
    // Display glasses are worn but nothing has been started, so both 60 s waits stay pending until
    // the stop calls release them.
    val streaming = call { module.waitForStreaming(60_000.0, it) }
    val displayReady = call { module.waitForDisplayReady(60_000.0, it) }
    call(method = module::stopStreaming)
    assertEquals("STOPPED", streaming.value)
    call(method = module::detachDisplay)
    assertEquals("STOPPED", displayReady.value)
  }

  @Test
  fun `beeps are unmuted only where the module muted them`() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Music is muted outside the module, so unmuting through the module must leave it muted.
    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
    call { module.setSpeechBeepMuted(false, it) }
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
  }
}

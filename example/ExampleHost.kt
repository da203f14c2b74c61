// The example host: plays the part of a React Native app that lists MetaGlassesPackage, under
// Robolectric. It runs a calls file (the `calls` system property) a line at a time:
//   methodName [arguments as JSON]   a JS call, made on the @ReactMethod of that name
//   !wait MILLIS                     time passes
//   !permission granted|denied       the user answers the companion app's permission screen
//   !pair MODEL                      the user pairs, powers on, unfolds and wears other glasses
//   !background                      the app goes to the background
//   !teardown                        the host goes away
//   # text                           a comment, printed
// In arguments, {dir} stands for the calls file's folder. It prints every event and how every call
// settled, in order; after each HUD update, what the glasses' display shows; after each change to
// the beeps, which streams are muted.
package com.torlazo.app.example

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.display.views.textLines
import com.meta.wearable.dat.mockdevice.MockDeviceKit
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import com.torlazo.app.MetaGlassesPackage
import com.torlazo.app.reacthost.ReactHost
import com.torlazo.app.reacthost.ShadowArguments
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs as a single Robolectric test so that the Android framework, the shadowed Arguments and the
 * mock glasses kit are present; what it produces is the printed trace, since it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ExampleHost {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Passing ::println makes the host print each event and each settled promise the moment it
   * happens, which is what puts them in order in the trace.
   */
  private val host = ReactHost(app, MetaGlassesPackage(), ::println)
  /**
   * single() throws unless the package creates exactly one native module, and every call below is
   * made on that one.
   */
  private val module = host.modules.single()
  private val kit = MockDeviceKit.getInstance(app)

  @Test
  fun run() {
    // absoluteFile gives a relative default path a parent folder, which {dir} in the arguments is
    // replaced with.
    val file = File(System.getProperty("calls") ?: "example/calls.txt").absoluteFile
    println("Running ${file.path} on ${module.name}")
    // Lines are trimmed and blank ones dropped, so indentation and empty lines in the calls file
    // change nothing.
    for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
      // Splits at the first run of whitespace, so "!wait 500" gives word "!wait" and rest "500",
      // and a bare "register" gives rest "", which becomes the empty JSON array "[]".
      val (word, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
      // A failing line is printed and the run goes on with the next one; exceptions thrown inside
      // a @ReactMethod arrive wrapped in InvocationTargetException, because the call is made by
      // reflection.
      try {
        when {
          line.startsWith("#") -> println(line)
          word.startsWith("!") -> act(word.substring(1), rest)
          else -> rest.replace("{dir}", file.parent).let { call(word, it, JSONArray("[$it]")) }
        }
        // Runs the main-thread work that the line posted with no time passing, so callbacks and
        // events it triggers print right after it; only !wait moves the clock.
        host.idle()
      } catch (e: Exception) {
        println("  error in \"$line\": $e")
      }
      // These run outside the try, so the screen and the muted streams are printed even after a
      // failed updateHud or setSpeechBeepMuted.
      if (word == "updateHud") showScreens()
      // Teardown also prints the streams, because the module is expected to restore the beeps when
      // it is invalidated.
      if (word == "setSpeechBeepMuted" || word == "!teardown") println("  muted: " + muted())
    }
  }

  /** Calls the @ReactMethod [name] with [args] as the bridge would, and a Promise last. */
  private fun call(name: String, text: String, args: JSONArray) {
    println("> $name($text)")
    // The method is found by name alone, and single() throws if no @ReactMethod has that name or
    // several do, so overloaded methods can't be called this way.
    val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    // Parameter i takes JSON argument i, so a Promise must be the last parameter or the indices
    // shift; too few arguments make args.get throw JSONException, and extra ones are ignored.
    val values = method.parameterTypes.mapIndexed { i, type ->
      if (type == Promise::class.java) host.promise(name) else convert(args.get(i), type)
    }
    method.invoke(module, *values.toTypedArray())
  }

  /**
   * Turns JSON values into what the bridge would pass: JSON null to null, numbers to the primitive
   * asked for (toInt truncates, so 2.9 gives 2), and an object to a JavaOnlyMap; anything else is
   * passed as org.json parsed it, such as a String or Boolean.
   */
  private fun convert(value: Any, type: Class<*>): Any? = when {
    value == JSONObject.NULL -> null
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == ReadableMap::class.java -> JavaOnlyMap().also { map ->
      val json = value as JSONObject
      // Inside a map, every number becomes a double and a nested object becomes a nested map by
      // calling convert again with ReadableMap.
      json.keys().forEach { key ->
        when (val v = json.get(key)) {
          JSONObject.NULL -> map.putNull(key)
          is String -> map.putString(key, v)
          is Boolean -> map.putBoolean(key, v)
          is Number -> map.putDouble(key, v.toDouble())
          else -> map.putMap(key, convert(v, type) as ReadableMap)
        }
      }
    }
    else -> value
  }

  /** What the user, the glasses or the host do. */
  private fun act(action: String, arg: String) {
    // trimEnd drops the trailing space when the action has no argument, giving "! background".
    println("! $action $arg".trimEnd())
    when (action) {
      "wait" -> host.idle(arg.toLong())
      "permission" -> {
        // Takes the next Activity the host's Activity started for a result, which is the companion
        // app's permission screen the module opened; with none, error() throws and run prints it.
        val request = shadowOf(host.activity).nextStartedActivityForResult ?: error("no permission screen is open")
        // The permission is read from the extra that RequestPermissionContract writes; !! throws
        // if the intent lacks it.
        val permission = Permission.valueOf(request.intent.getStringExtra(Wearables.EXTRA_PERMISSION)!!)
        val granted = arg == "granted"
        // The kit's permission is set before the result is delivered, so the kit already holds the
        // user's answer when the module is told.
        kit.permissions.set(permission, if (granted) PermissionStatus.Granted else PermissionStatus.Denied)
        // These are the codes RequestPermissionContract.parseResult reads: RESULT_OK means
        // granted, any other code means denied.
        val resultCode = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        // Delivered through the React context, which passes Activity results to the modules'
        // activity event listeners; no result Intent is sent.
        host.context.onActivityResult(host.activity, request.requestCode, resultCode, null)
      }
      "pair" -> {
        // GlassesModel.valueOf throws for an unknown model name, and a failed pairing becomes
        // null, so error() throws.
        val glasses = kit.pairGlasses(GlassesModel.valueOf(arg)).getOrNull() ?: error("pairing failed")
        // Powered on, unfolded and worn in this order; the link is expected to connect only once
        // the glasses are worn.
        glasses.powerOn()
        glasses.unfold()
        glasses.don()
      }
      "background" -> host.background()
      "teardown" -> host.teardown()
      else -> error("unknown action")
    }
  }

  private fun showScreens() {
    // Only paired mock glasses whose model has a display are printed; with none, nothing is
    // printed.
    for (glasses in kit.pairedDevices.filterIsInstance<MockGlasses>().filter { it.model.hasDisplay }) {
      println("  ${glasses.model.productName} shows:")
      glasses.screen.textLines().forEach { println("    $it") }
    }
  }

  private fun muted(): String {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val streams = mapOf("music" to AudioManager.STREAM_MUSIC, "system" to AudioManager.STREAM_SYSTEM,
        "notification" to AudioManager.STREAM_NOTIFICATION)
    // Prints, for example, "music=true, system=true, notification=true", one entry per stream that
    // the beeps are muted on.
    return streams.entries.joinToString { "${it.key}=${audio.isStreamMute(it.value)}" }
  }
}

// Stand-in for React Native's runtime (its JS engine and C++ bridge can't run here): the host's part
// under Robolectric. It creates the native modules of the packages the app lists, delivers their
// events as JS would receive them, gives them a resumed Activity, and tears them down.
package com.torlazo.app.reacthost

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReactHost(application: Application, reactPackage: ReactPackage, private val out: (String) -> Unit = {}) {
  /** Every event the modules sent, in order: name and data. */
  val events = mutableListOf<Pair<String, Any?>>()

  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events += eventName to data
      out("  event $eventName ${show(data)}")
    }
  }

  val context = object : ReactApplicationContext(application) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val modules: List<NativeModule> = reactPackage.createNativeModules(context)

  init {
    context.onHostResume(activity)
  }

  /** Runs the work posted to the main thread, letting [millis] of time pass. */
  fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
  }

  /** The app goes to the background and its Activity is destroyed: none is in the foreground. */
  fun background() {
    context.onHostPause()
    context.onHostDestroy()
  }

  /** What React Native does when the host goes away. */
  fun teardown() {
    modules.forEach { it.invalidate() }
  }

  fun promise(call: String) = RecordingPromise { out("  $call $it") }

  companion object {
    fun show(value: Any?): String = when (value) {
      null -> "null"
      is String -> if (value.length > 80) "\"${value.take(60)}…\" (${value.length} chars)" else "\"$value\""
      else -> value.toString()
    }
  }
}

/** Records how a call settled, as the JS side's Promise would see it. */
class RecordingPromise(private val onSettle: (RecordingPromise) -> Unit = {}) : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String?, message: String?) = settle(null, code, message)

  // These overloads keep only the code and message; the throwable and userInfo, which React Native
  // passes on to JS, are dropped here.
  override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

  override fun reject(throwable: Throwable) = reject(null, throwable.message)

  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)

  override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)

  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable)

  override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message)

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      reject(code, message)

  @Deprecated("React Native's own deprecation") override fun reject(message: String) = reject(null, message)

  private fun settle(value: Any?, code: String?, message: String?) {
    // Settling a second time throws here, so tests catch double settles; React Native's own
    // promise ignores any call after the first.
    check(!settled) { "settled twice: $this" }
    settled = true
    this.value = value
    this.code = code
    this.message = message
    onSettle(this)
  }

  override fun toString() = when {
    !settled -> "pending"
    code == null && message == null -> "resolved ${ReactHost.show(value)}"
    else -> "rejected $code: $message"
  }
}

/*
 * Gives every module test a new ReactHost holding the module that MetaGlassesPackage creates, and
 * tears it down after the test. Wearables and the mock kit keep state across tests, so startHost
 * first disables the kit, denies CAMERA and resets registration before creating the module.
 * stopHost invalidates the module and runs pending main-thread work, so nothing spills into the
 * next test. Subclasses act as JS through call and events, and act as the user through the glasses
 * and image helpers.
 */
package com.torlazo.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.display.views.textLines
import com.meta.wearable.dat.mockdevice.MockDeviceKit
import com.meta.wearable.dat.mockdevice.api.GlassesModel
import com.meta.wearable.dat.mockdevice.api.MockGlasses
import com.torlazo.app.reacthost.ReactHost
import com.torlazo.app.reacthost.RecordingPromise
import com.torlazo.app.reacthost.ShadowArguments
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The module as React Native loads it, through MetaGlassesPackage on the host stand-in. The glasses
 * SDK keeps global state, so each test starts with no glasses, unregistered and without permissions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
abstract class ModuleTest {
  val app: Application = RuntimeEnvironment.getApplication()
  val kit: MockDeviceKit = MockDeviceKit.getInstance(app)
  lateinit var host: ReactHost
  lateinit var module: MetaGlassesModule

  @Before
  fun startHost() {
    kit.disable()
    kit.permissions.set(Permission.CAMERA, PermissionStatus.Denied)
    host = ReactHost(app, MetaGlassesPackage())
    // initialize must come first, because startUnregistration checks it; unregistering then sets
    // AVAILABLE, which clears a REGISTERED state left by an earlier test.
    Wearables.initialize(app)
    Wearables.startUnregistration(host.activity)
    // The cast lets tests reach module members such as stream and deviceSession.
    module = host.modules.single() as MetaGlassesModule
  }

  @After
  fun stopHost() {
    host.teardown()
    // Runs any work that invalidation posted to the main thread before the next test starts.
    host.idle()
  }

  /** Makes a call as JS would, then lets the main thread run [millis] on. */
  fun call(millis: Long = 0, method: (Promise) -> Unit): RecordingPromise =
      RecordingPromise().also { method(it); host.idle(millis) }

  /**
   * Returns the data of every event with that name, in the order sent; events with other names are
   * skipped.
   */
  fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

  /** Display glasses, paired, powered on, unfolded and worn. */
  fun wearDisplayGlasses(): MockGlasses {
    kit.enable()
    // !! fails the test if pairing fails; the glasses are powered on, unfolded and worn in that
    // order.
    return kit.pairGlasses(GlassesModel.RAYBAN_META_DISPLAY).getOrNull()!!.apply { powerOn(); unfold(); don() }
  }

  fun shownLines(glasses: MockGlasses) = glasses.screen.textLines()

  /** A JPEG of a [width] by [height] picture, as a file Uri. */
  fun jpegUri(width: Int, height: Int): String {
    // deleteOnExit removes the file only when the JVM exits, not after each test.
    val file = File.createTempFile("captured", ".jpg").apply { deleteOnExit() }
    // A blank ARGB_8888 bitmap at quality 90, so only its width and height matter.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file).toString()
  }
}

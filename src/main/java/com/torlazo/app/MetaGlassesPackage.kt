/*
 * Hands React Native one MetaGlassesModule per React context and no view managers; ExampleHost and
 * ModuleTest take host.modules.single(), so they expect exactly this one module.
 */
package com.torlazo.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers MetaGlassesModule with React Native; the app lists this package. */
class MetaGlassesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(MetaGlassesModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

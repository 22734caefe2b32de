// Stand-in for the Flutter engine's platform views: the registry keeps each factory under its view
// type, and createView makes view N as the engine does when Dart shows one.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View

    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun createView(viewTypeId: String, context: Context, viewId: Int): PlatformView =
        factories.getValue(viewTypeId).create(context, viewId, null)
}

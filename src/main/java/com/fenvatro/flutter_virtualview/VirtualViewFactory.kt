/*
 * Builds a FlutterVirtualView for each platform view the engine creates, passing the shared
 * messenger and the view id and ignoring creation arguments.
 */
package com.fenvatro.flutter_virtualview

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VirtualViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return FlutterVirtualView(context, messenger, viewId)
    }
}

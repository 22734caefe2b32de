// Stand-in for the Flutter engine's embedding API: the plug-in interface and what the engine hands it.
package io.flutter.embedding.engine.plugins

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
        val flutterAssets: FlutterAssets = FlutterAssets()
    )

    /** Where the engine packs Flutter assets among the APK assets. */
    class FlutterAssets {
        fun getAssetFilePathByName(assetFileName: String): String = "flutter_assets/$assetFileName"

        fun getAssetFilePathByName(assetFileName: String, packageName: String): String =
            getAssetFilePathByName("packages/$packageName/$assetFileName")
    }
}

/*
 * Registers the platform view factory under "flutter_virtualview/virtualview" when the engine
 * attaches. It also gives FlutterAssetsManager a reader that maps asset names, optionally scoped
 * to a package, to Flutter asset file paths.
 */
package com.fenvatro.flutter_virtualview

import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterVirtualviewPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory("flutter_virtualview/virtualview", VirtualViewFactory(binding.binaryMessenger))
        FlutterAssetsManager.init(binding.applicationContext.assets, object : FlutterAssetsReader {
            override fun filePathForAsset(asset: String, packageName: String?): String {
                // A null package looks the asset up in the app's own assets.
                return if (packageName == null) {
                    binding.flutterAssets.getAssetFilePathByName(asset)
                } else {
                    binding.flutterAssets.getAssetFilePathByName(asset, packageName)
                }
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.e("onDetachedFromEngine", "onDetachedFromEngine")
    }

}

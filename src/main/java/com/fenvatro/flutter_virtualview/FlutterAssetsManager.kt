/*
 * Keeps a process-wide asset reader, set once by init, and turns a Flutter asset name into a file
 * Uri under android_asset so images can be loaded from it.
 */
package com.fenvatro.flutter_virtualview

import android.content.res.AssetManager
import android.net.Uri

import java.io.File

class FlutterAssetsManager {
    companion object {
        private lateinit var assets: AssetManager
        private lateinit var reader: FlutterAssetsReader

        @JvmStatic
        fun init(assets: AssetManager, reader: FlutterAssetsReader) {
            this.assets = assets
            this.reader = reader
        }

        /**
         * Calling this before init throws, because the lateinit reader is still unset.
         */
        @JvmStatic
        fun uriForAsset(asset: String, packageName: String? = null): Uri {
            val path = reader.filePathForAsset(asset, packageName)
            return Uri.fromFile(File("android_asset/${path}"))
        }
    }
}

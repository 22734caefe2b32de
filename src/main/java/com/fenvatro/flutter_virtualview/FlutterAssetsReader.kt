/*
 * Maps a Flutter asset name, optionally from a package, to its bundled path.
 */
package com.fenvatro.flutter_virtualview

interface FlutterAssetsReader {
    fun filePathForAsset(asset: String, packageName: String?): String
}

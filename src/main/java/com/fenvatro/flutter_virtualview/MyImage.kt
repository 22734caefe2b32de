/*
 * Adds a "url" attribute to NativeImage and loads the image once attribute parsing finishes.
 * http(s) URLs go to Glide. "res" or schemeless URLs first try a drawable resource. Schemeless
 * misses and "local" URLs become Flutter asset URIs through FlutterAssetsManager.
 */
package com.fenvatro.flutter_virtualview

import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil

import com.bumptech.glide.Glide
import com.libra.Utils
import com.tmall.wireless.vaf.framework.VafContext
import com.tmall.wireless.vaf.virtualview.core.ViewBase
import com.tmall.wireless.vaf.virtualview.core.ViewCache
import com.tmall.wireless.vaf.virtualview.view.image.NativeImage

class MyImage(context: VafContext, viewCache: ViewCache) : NativeImage(context, viewCache) {
    /**
     * This is the string loader's key id for "url", matched against incoming keys in setAttribute.
     */
    private val urlId: Int = context.stringLoader.getStringId("url", false)
    private var url: String = ""

    override fun setAttribute(key: Int, stringValue: String): Boolean {
        return if (key == urlId) {
            // Expression values are put in the view cache instead of url, so url keeps its
            // previous value.
            if (Utils.isEL(stringValue)) {
                mViewCache.put(this, urlId, stringValue, ViewCache.Item.TYPE_STRING)
            } else {
                url = stringValue
            }
            true
        } else {
            super.setAttribute(key, stringValue)
        }
    }

    override fun onParseValueFinished() {
        super.onParseValueFinished()
        // Runs after all attributes are parsed, so url holds the final plain value.
        loadImageFromUrl(url)
    }

    private fun getDrawableResourceId(name: String?, packageName: String?): Int {
        val resources = mContext.forViewConstruction().resources
        // With no package, the lookup uses the app's own package name.
        return if (packageName == null) {
            resources.getIdentifier(name, "drawable", mContext.applicationContext.packageName)
        } else {
            resources.getIdentifier(name, "drawable", packageName)
        }
    }

    private fun loadImageFromUrl(url: String) {
        if (URLUtil.isNetworkUrl(url)) {
            Glide.with(mContext.forViewConstruction()).load(url).into(mNative)
        } else {
            val parse = Uri.parse(url)
            var assets = parse.path?.removePrefix("/")
            // An empty scheme is treated as no scheme at all.
            var schema = if (!TextUtils.isEmpty(parse.scheme)) parse.scheme else null
            val domain = if (!TextUtils.isEmpty(parse.host)) parse.host else null
            if (TextUtils.isEmpty(schema) || "res" == schema) {
                if (!TextUtils.isEmpty(assets)) {
                    val drawableResourceId: Int = getDrawableResourceId(assets, domain)
                    if (drawableResourceId > 0) {
                        mNative.setImageResource(drawableResourceId)
                        return
                    }
                    // Only schemeless URLs fall back to assets, and a failed "res" lookup loads
                    // nothing.
                    if (TextUtils.isEmpty(schema)) {
                        schema = "local"
                    }
                }
            }
            if ("local" == schema) {
                if (!TextUtils.isEmpty(assets)) {
                    // A name without an extension gets ".png", so "logo" becomes "logo.png".
                    if (!assets!!.contains(".")) {
                        assets = "$assets.png"
                    }
                    if (parse.pathSegments.size == 1) {
                        assets = "images/$assets"
                    }
                    val uri = FlutterAssetsManager.uriForAsset(assets, domain)
                    Glide.with(mContext.forViewConstruction()).load(uri).into(mNative)
                }
            }
        }
    }

    /**
     * FlutterVirtualView registers this builder with the view factory.
     */
    class Builder : ViewBase.IBuilder {
        override fun build(context: VafContext, viewCache: ViewCache): ViewBase {
            return MyImage(context, viewCache)
        }
    }
}

/*
 * Embeds a VirtualView container in a Flutter platform view and connects it to Dart through a
 * method channel named per view id. Construction creates the channel and a ScrollView and sets up
 * the VafContext, so the lateinit fields exist before any channel call arrives. Dart sends
 * "loadTemplate" with a Base64 template binary, then "setData" with a JSON string and a type name.
 * setData builds a container for that type, binds the JSON and puts it in the ScrollView. Click
 * events return through process and reach Dart as "onViewAction".
 */
package com.fenvatro.flutter_virtualview

import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import com.tmall.wireless.vaf.framework.VafContext
import com.tmall.wireless.vaf.framework.ViewManager
import com.tmall.wireless.vaf.virtualview.core.IContainer
import com.tmall.wireless.vaf.virtualview.event.EventData
import com.tmall.wireless.vaf.virtualview.event.EventManager
import com.tmall.wireless.vaf.virtualview.event.IEventProcessor

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import org.json.JSONObject

class FlutterVirtualView(context: Context, messenger: BinaryMessenger, id: Int) : PlatformView, MethodChannel.MethodCallHandler, IEventProcessor {

    private val methodChannel: MethodChannel
    private val scrollView: ScrollView
    private lateinit var vafContext: VafContext
    private lateinit var viewManager: ViewManager
    private lateinit var container: IContainer

    init {
        // The view id in the channel name keeps each platform view instance on its own channel.
        methodChannel = MethodChannel(messenger, "flutter_virtualview/virtualview_$id")
        methodChannel.setMethodCallHandler(this)
        scrollView = ScrollView(context)
        scrollView.isVerticalScrollBarEnabled = false
        //初始化vaf
        initVirtualView(context)
    }

    override fun getView(): View {
        return scrollView
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "loadTemplate" -> {
                // The casts throw if the arguments are not a map or a key is absent or not a
                // string.
                val map = methodCall.arguments as Map<*, *>
                val template = map["template"] as String
                val type = map["type"] as String
                loadTemplate(template, type, result)
            }
            "setData" -> {
                val map = methodCall.arguments as Map<*, *>
                val data = map["data"] as String
                val type = map["type"] as String
                setData(data, type, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun initVirtualView(context: Context) {
        // The application context is used for both the VafContext and the view manager.
        vafContext = VafContext(context.applicationContext)
        viewManager = vafContext.viewManager
        viewManager.init(context.applicationContext)
        // Once registered, the view factory uses MyImage.Builder for id 2001.
        viewManager.viewFactory.registerBuilder(2001, MyImage.Builder())
        // Only click events are routed to process.
        vafContext.eventManager.register(EventManager.TYPE_Click, this)
    }

    private fun loadTemplate(template: String, type: String, result: MethodChannel.Result) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        val templateData = Base64.decode(template, Base64.DEFAULT)
        // The load is synchronous, so the template is registered before success is reported.
        viewManager.loadBinBufferSync(templateData, true)
        result.success(null)
    }

    private fun setData(data: String, type: String, result: MethodChannel.Result) {
        val jsonObject = JSONObject(data)
        // Each call replaces the container field, and the previous container is dropped.
        container = vafContext.containerService.getContainer(type, true) as IContainer
        container.virtualView.setVData(jsonObject)
        val comLayoutParams = container.virtualView.comLayoutParams
        // The template's own size and margins become the child's layout params inside the
        // ScrollView.
        val params = LinearLayout.LayoutParams(comLayoutParams.mLayoutWidth, comLayoutParams.mLayoutHeight)
        params.leftMargin = comLayoutParams.mLayoutMarginLeft
        params.topMargin = comLayoutParams.mLayoutMarginTop
        params.rightMargin = comLayoutParams.mLayoutMarginRight
        params.bottomMargin = comLayoutParams.mLayoutMarginBottom
        // A ScrollView accepts only one direct child, so adding the new container without clearing
        // would throw.
        scrollView.removeAllViews()
        scrollView.addView(container as View, params)
        result.success(null)
    }

    override fun process(data: EventData): Boolean {
        val action = data.mVB.action
        val actionParam = data.mVB.actionParam
        Log.i(javaClass.simpleName, "action:$action,value:$actionParam")
        // Events without an action are logged but not sent to Dart, and true is returned in both
        // cases.
        if (action != null)
            methodChannel.invokeMethod("onViewAction", mapOf(Pair("action", action), Pair("value", actionParam)))
        return true
    }

    override fun dispose() {
        // Only the channel handler is detached, and the click registration and container stay as
        // they are.
        methodChannel.setMethodCallHandler(null)
    }
}

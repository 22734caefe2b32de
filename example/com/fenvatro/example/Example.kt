// The start: does the Flutter engine's and the host app's part for both plug-ins under Robolectric.
// Run as the README says; each input is a -D property with a default here.
package com.fenvatro.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

import com.fenvatro.flutter_push_umeng.FlutterPushUmengPlugin
import com.fenvatro.flutter_virtualview.FlutterVirtualviewPlugin
import com.tmall.wireless.vaf.virtualview.core.IContainer
import com.tmall.wireless.vaf.virtualview.core.Layout
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Android classes and shadows, so run() can drive both plug-ins, one step
 * after another, inside a JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One stub messenger serves both plug-ins' channels, and what they send toward Dart piles up
     * in toDart until printCallsToDart empties it.
     */
    private val engine = BinaryMessenger()

    /**
     * For example, -Dtype=banner changes the type that both loadTemplate and setData send.
     */
    private fun arg(name: String, default: String): String = System.getProperty(name, default)

    private fun call(channel: String, method: String, arguments: Any? = null) {
        // A channel with no handler leaves the reply unanswered, which prints as a null value with
        // no error.
        val reply = engine.callFromDart(channel, method, arguments)
        // Only errorCode is checked, so a notImplemented reply also prints as null.
        println("$method: " + if (reply.errorCode != null) "error ${reply.errorCode} ${reply.errorMessage}" else reply.value)
        printCallsToDart()
    }

    private fun printCallsToDart() {
        // Tasks posted to the main looper run first, so Dart calls queued there are in toDart
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idle()
        engine.toDart.forEach { println("to Dart: ${it.second.method} ${it.second.arguments}") }
        // Clearing keeps each printout to the calls made since the last one.
        engine.toDart.clear()
    }

    @Test
    fun run() {
        val registry = PlatformViewRegistry()
        // Both plug-ins get this same binding, so they share one messenger and one registry.
        val binding = FlutterPlugin.FlutterPluginBinding(app, engine, registry)
        // FlutterPushUmengPluginTest expects every push call to fail with "Activity is null" until
        // an activity is attached.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // createView below uses getValue on the registry, which throws unless this step registered
        // the factory.
        FlutterVirtualviewPlugin().onAttachedToEngine(binding)
        val push = FlutterPushUmengPlugin()
        push.onAttachedToEngine(binding)
        push.onAttachedToActivity(ActivityPluginBinding(activity))

        // The view's channel ends in its id, here 0, as the next line spells out.
        val view = registry.createView("flutter_virtualview/virtualview", activity, 0)
        activity.setContentView(view.getView())
        val channel = "flutter_virtualview/virtualview_0"
        val type = arg("type", "card")
        // The template path is relative to the working directory. setData below sends the same
        // type.
        call(channel, "loadTemplate", mapOf("template" to File(arg("template", "src/test/resources/card.out.b64")).readText(), "type" to type))
        // The data goes over the channel as a JSON string, not as a map.
        call(channel, "setData", mapOf("data" to arg("data", """{"title":"Hello","action":"open","image":"logo"}"""), "type" to type))
        val container = (view.getView() as ScrollView).getChildAt(0) as ViewGroup
        // Only the container and its direct children are listed; deeper views are not.
        for (shown in listOf<View>(container) + (0 until container.childCount).map { container.getChildAt(it) }) {
            println("shows ${shown.javaClass.simpleName} at ${shown.left},${shown.top} ${shown.width}x${shown.height} ${(shown as? TextView)?.text ?: ""}")
        }
        val root = (container as IContainer).virtualView
        // The tap goes to the first clickable subview of a root Layout; if the root is not a
        // Layout, or none is clickable, it goes to the root.
        val tapped = (root as? Layout)?.subViews?.firstOrNull { it.isClickable } ?: root
        // The centre is the absolute draw position plus half the measured size. For example, left
        // 8 and width 200 give x = 108.
        val x = tapped.absoluteDrawLeft + tapped.comMeasuredWidth / 2f
        val y = tapped.absoluteDrawTop + tapped.comMeasuredHeight / 2f
        // A DOWN followed by an UP at the same point makes a click.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            container.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        printCallsToDart()

        // The host app's launch activity, which a click on a notification opens.
        val launcher = ComponentName(app, "com.example.MainActivity")
        // Without a MAIN/LAUNCHER activity in the package there is no launch intent, so the stub
        // launchApp starts nothing and "opened" prints null.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val appKey = arg("appKey", "5f881b4e3be2aae22be5f039")
        val appSecret = arg("appSecret", "secret")
        // PreInitTest shows preInit registering only outside the main process, so here the token
        // comes from init.
        FlutterPushUmengPlugin.preInit(app, appKey, appSecret)
        call("flutter_push_umeng", "init", mapOf("appKey" to appKey, "appSecret" to appSecret, "appStart" to true))
        call("flutter_push_umeng", "getDeviceToken")
        val alias = mapOf("alias" to arg("alias", "user-1"), "aliasType" to arg("aliasType", "uid"))
        // In the stub, set, add and then delete of the same alias leave that type's alias set
        // empty.
        for (method in listOf("setAlias", "addAlias", "deleteAlias")) {
            call("flutter_push_umeng", method, alias)
        }
        // Body fields missing from the JSON read as "" or 0.
        val msg = UMessage(JSONObject(arg("push", """{"msg_id":"m1","body":{"title":"Sale","ticker":"Today only","text":"Half price","builder_id":0,"sound":"default","custom":"sale"},"extra":{"page":"sale"}}""")))
        // The agent is a singleton, so these calls reach the handlers in place after init, which
        // the tests expect to forward to Dart.
        val agent = PushAgent.getInstance(app)
        agent.messageHandler.getNotification(app, msg)
        printCallsToDart()
        agent.notificationClickHandler.launchApp(app, msg)
        printCallsToDart()
        // nextStartedActivity is null if the click started nothing.
        println("opened: ${shadowOf(app).nextStartedActivity?.component}")
    }
}

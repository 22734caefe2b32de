/*
 * Drives the push plug-in as the engine and Dart would. Each test attaches it to the stub
 * messenger, calls the flutter_push_umeng channel, and checks the Reply fields, the logs, or what
 * landed in toDart. Test b's init gives the agent the token that c's alias calls need, because the
 * stub agent refuses aliases while it is unregistered. Test e runs last because it detaches the
 * plug-in.
 */
package com.fenvatro.flutter_push_umeng

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper

import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The plug-in's state lives as long as the process, so these run in order, each on what the last left. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FlutterPushUmengPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = BinaryMessenger()
    /**
     * JUnit makes a new instance for each test, so only static plug-in state and the PushAgent
     * singleton carry over between tests.
     */
    private val plugin = FlutterPushUmengPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, engine, PlatformViewRegistry())

    private fun call(method: String, arguments: Any? = null) = engine.callFromDart("flutter_push_umeng", method, arguments)

    private fun attach() {
        plugin.onAttachedToEngine(binding)
        // Each attach builds a fresh activity through setup() and binds the plug-in to it.
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    @Test
    fun a_withoutActivityEveryCallFails() {
        plugin.onAttachedToEngine(binding)
        // Even the unknown "subscribe" gets the "Activity is null" error, so the activity check
        // comes before any method dispatch.
        for (method in listOf("init", "getDeviceToken", "subscribe")) {
            val reply = call(method)
            assertEquals(listOf("-1", "Activity is null"), listOf(reply.errorCode, reply.errorMessage))
        }
        attach()
        // Once an activity is attached, an unknown method gets notImplemented instead of that
        // error.
        assertTrue(call("subscribe").notImplemented)
    }

    @Test
    fun b_initRegistersVendorChannelsByMetaDataAndKeepsTheToken() {
        // The plug-in is expected to pick vendor channels from these meta-data entries in the
        // application info.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("XM_APP_ID", "2882")
            putInt("XM_APP_KEY", 5551)
            putString("MZ_APP_ID", "1")
        }
        attach()
        assertEquals(true, call("init", mapOf("appKey" to "key", "appSecret" to "secret", "appStart" to true)).value)
        // The test expects exactly these first words of the "agoo" logs, in this order. Meizu is
        // not expected even though MZ_APP_ID is set, and OPPO is not expected either.
        assertEquals(listOf("Huawei", "Xiaomi", "Vivo"), ShadowLog.getLogsForTag("agoo").map { it.msg.substringBefore(" ") })
        val token = call("getDeviceToken").value
        assertNotEquals("", token)
        // The token must match what the stub register computed from the app key and the device.
        assertEquals(PushAgent.getInstance(app).registrationId, token)
    }

    @Test
    fun c_aliasCallsAnswerTrueOrTheError() {
        attach()
        // These calls rely on b's registration; without it the stub agent answers "not
        // registered".
        for (method in listOf("setAlias", "addAlias", "deleteAlias")) {
            assertEquals(true, call(method, mapOf("alias" to "u1", "aliasType" to "uid")).value)
        }
        val blank = call("setAlias", mapOf("alias" to " ", "aliasType" to "uid"))
        // A blank alias becomes error -1 carrying the stub callback's message word for word.
        assertEquals(listOf("-1", "alias and type must not be blank"), listOf(blank.errorCode, blank.errorMessage))
    }

    @Test
    fun d_pushAndClickReachDartAndTheClickOpensTheApp() {
        attach()
        val launcher = ComponentName(app, "com.example.MainActivity")
        // This gives the package a launch intent, so the click handlers have an activity to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val agent = PushAgent.getInstance(app)
        // The "extra" object holds an array with a nested JSON null, to check the raw conversion.
        val msg = UMessage(JSONObject("""{"msg_id":"m1","body":{"title":"Hi","ticker":"tick","builder_id":2,"sound":"ding","custom":"c"},"extra":{"k":[1,{"n":null}]}}"""))
        agent.messageHandler.getNotification(app, msg)
        agent.notificationClickHandler.launchApp(app, msg)
        agent.notificationClickHandler.dealWithCustomAction(app, msg)
        shadowOf(Looper.getMainLooper()).idle()
        // One notification and two clicks: launchApp and dealWithCustomAction are each expected to
        // send onClickNotification.
        assertEquals(listOf("onReceiveNotification", "onClickNotification", "onClickNotification"), engine.toDart.map { it.second.method })
        val body = mapOf("title" to "Hi", "ticker" to "tick", "builder_id" to 2, "sound" to "ding", "custom" to "c")
        val raw = mapOf("msg_id" to "m1", "body" to body, "extra" to mapOf("k" to listOf(1, mapOf("n" to null))))
        // The expected mapping is ticker→subTitle, builder_id→badge, with raw as the whole message
        // converted into maps and lists (JSON null becomes null). Body text is not included.
        val data = mapOf("msgId" to "m1", "title" to "Hi", "subTitle" to "tick", "badge" to 2, "sound" to "ding", "custom" to "c", "raw" to raw, "platform" to "android")
        assertEquals(data, engine.toDart[0].second.arguments)
        // nextStartedActivity removes what it returns, so the second check expects a second
        // launch, from dealWithCustomAction.
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun e_afterDetachingNothingReachesDart() {
        attach()
        plugin.onDetachedFromEngine(binding)
        // Detaching removes the channel handler, so the call gets no reply at all.
        assertFalse(call("getDeviceToken").answered)
        // After detaching, a direct static delivery is expected to send nothing toward Dart.
        FlutterPushUmengPlugin.receiveMessage(UMessage(JSONObject()), "onReceiveNotification")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.toDart.isEmpty())
    }
}

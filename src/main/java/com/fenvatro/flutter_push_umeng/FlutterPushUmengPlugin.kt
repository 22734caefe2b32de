/*
 * Bridges the Umeng push SDK to Flutter over the "flutter_push_umeng" method channel. Push setup
 * runs once through the companion's init, which is reached either from the host app through
 * preInit or from the Dart "init" call, and it registers vendor channels using credentials from
 * manifest meta-data. Received and clicked notifications are turned into maps and sent to Dart on
 * the main thread through the shared static channel, which exists only while an engine is
 * attached. Every Dart call needs an attached Activity, because alias and token calls use its
 * Application and alias replies are posted back on its UI thread.
 */
package com.fenvatro.flutter_push_umeng

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.taobao.accs.ACCSClient
import com.taobao.accs.AccsClientConfig
import com.taobao.agoo.TaobaoRegister
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.entity.UMessage

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

class FlutterPushUmengPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    companion object {

        /**
         * Empty until the register callback succeeds or getDeviceToken fills it from
         * registrationId; Dart reads it through getDeviceToken.
         */
        var mDeviceToken = "";

        private val TAG = "FlutterPushUmengPlugin"
        private val ON_RECEIVE_NOTIFICATION = "onReceiveNotification"
        private val ON_CLICK_NOTIFICATION = "onClickNotification"

        /**
         * Shared by all instances and by the SDK handlers below; while it is null, receiveMessage
         * drops events without error.
         */
        private var mChannel: MethodChannel? = null
        /**
         * Set before any SDK setup, so any later init call from preInit or Dart skips setup;
         * nothing resets it.
         */
        private var mInited = false
        /**
         * Null between detach and reattach, including during configuration changes, and
         * onMethodCall rejects calls while it is null.
         */
        private var mActivity: Activity? = null

        private val mMyUmengNotificationClickHandler = object : UmengNotificationClickHandler() {

            // Reports the click, runs the default custom action, then launches the app; the
            // explicit super.launchApp bypasses the override below, so this click is reported only
            // once.
            override fun dealWithCustomAction(context: Context, msg: UMessage) {
                receiveMessage(msg, ON_CLICK_NOTIFICATION)
                super.dealWithCustomAction(context, msg)
                super.launchApp(context, msg)
            }

            override fun launchApp(context: Context, msg: UMessage) {
                receiveMessage(msg, ON_CLICK_NOTIFICATION)
                super.launchApp(context, msg)
            }

        }

        private val mMessageHandler = object : UmengMessageHandler() {
            // Called while the SDK builds a notification; it only reports receipt and returns the
            // default notification unchanged.
            override fun getNotification(context: Context, msg: UMessage): Notification {
                receiveMessage(msg, ON_RECEIVE_NOTIFICATION)
                return super.getNotification(context, msg)
            }
        }

        /**
         * Posts to the main looper because MethodChannel.invokeMethod has to run on the main
         * thread. The ticker is sent as subTitle and builder_id as badge, and raw is converted
         * with JsonUtils.toMap.
         */
        fun receiveMessage(msg: UMessage, method: String) {
            Handler(Looper.getMainLooper()).post {
                val data = HashMap<String, Any>(8)
                data["msgId"] = msg.msg_id
                data["title"] = msg.title
                data["subTitle"] = msg.ticker
                data["badge"] = msg.builder_id
                data["sound"] = msg.sound
                data["custom"] = msg.custom
                data["raw"] = JsonUtils.toMap(msg.raw)
                data["platform"] = "android"
                mChannel?.invokeMethod(method, data)
            }
        }

        /**
         * Sets up the ACCS client and Umeng pre-initialisation, then runs full init straight away
         * only in a non-main process.
         */
        @JvmStatic
        fun preInit(context: Context, appKey: String, appSecret: String) {
            try {
                // The app key is sent with the "umeng:" prefix, and TaobaoRegister uses the same
                // "default" tag as this config; any exception here is printed and preInit carries
                // on.
                val builder = AccsClientConfig.Builder()
                builder.setAppKey("umeng:$appKey")
                builder.setAppSecret(appSecret)
                builder.setTag("default")
                ACCSClient.init(context, builder.build())
                TaobaoRegister.setAccsConfigTag(context, "default")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            UMConfigure.preInit(context, appKey, "UMeng")
            // In the main process setup is left to a later init call, either from the host app or
            // from Dart.
            if (!UMUtils.isMainProgress(context)) {
                init(context.applicationContext as Application, appKey, appSecret)
            }
        }


        /**
         * Does SDK and vendor setup only on the first call; onAppStart runs on any call that
         * passes appStart as true, even after setup is done.
         */
        @JvmStatic
        fun init(application: Application, appKey: String?, appSecret: String?, appStart: Boolean = false) {
            val pushAgent = PushAgent.getInstance(application)
            if (!mInited) {
                mInited = true
                UMConfigure.setLogEnabled(true)
                UMConfigure.init(application, appKey, "UMeng", UMConfigure.DEVICE_TYPE_PHONE, appSecret)

                // 华为厂商通道
                HuaWeiRegister.register(application)

                // 魅族厂商通道
                val mzAppId: String = metaValue(application, "MZ_APP_ID")
                val mzAppKey: String = metaValue(application, "MZ_APP_KEY")
                // metaValue returns "" for missing keys, so a vendor is registered only when both
                // its id and its key exist; Huawei and Vivo are registered without meta-data.
                if (mzAppId.isNotBlank() && mzAppKey.isNotBlank()) {
                    MeizuRegister.register(application.applicationContext, mzAppId, mzAppKey)
                }

                // 小米厂商通道
                val xmAppId: String = metaValue(application, "XM_APP_ID")
                val xmAppKey: String = metaValue(application, "XM_APP_KEY")
                if (xmAppId.isNotBlank() && xmAppKey.isNotBlank()) {
                    MiPushRegistar.register(application, xmAppId, xmAppKey)
                }

                // OPPO厂商通道
                val oppoAppId: String = metaValue(application, "OPPO_APP_ID")
                val oppoAppKey: String = metaValue(application, "OPPO_APP_KEY")
                if (oppoAppId.isNotBlank() && oppoAppKey.isNotBlank()) {
                    OppoRegister.register(application, oppoAppId, oppoAppKey)
                }

                // Vivo厂商通道
                VivoRegister.register(application)

                // The handlers are attached before register, so messages that arrive after
                // registration go through them.
                pushAgent.messageHandler = mMessageHandler
                pushAgent.notificationClickHandler = mMyUmengNotificationClickHandler
                pushAgent.register(object : IUmengRegisterCallback {
                    override fun onSuccess(deviceToken: String) {
                        Log.e(TAG, "友盟注册成功：-------->  deviceToken: $deviceToken")
                        // Only success updates the token; a failure is just logged and the old
                        // value stays.
                        FlutterPushUmengPlugin.mDeviceToken = deviceToken;
                    }

                    override fun onFailure(errorCode: String, errorMessage: String) {
                        Log.e(TAG, "友盟注册失败：-------->  errorCode:$errorCode,errorMessage:$errorMessage")
                    }
                })
            }
            if (appStart) {
                pushAgent.onAppStart()
            }
        }

        /**
         * Values go through toString, so a numeric meta entry such as 12345 comes back as "12345".
         * A missing key, a null bundle, an empty value or NameNotFoundException all give "".
         */
        private fun metaValue(application: Application, metaKey: String): String {
            var value = ""
            val packageManager = application.packageManager
            try {
                val applicationInfo = packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)!!
                val metaData = applicationInfo.metaData
                if (metaData != null && metaData.containsKey(metaKey)) {
                    val metaString = metaData[metaKey]!!.toString()
                    Log.i(TAG, "$metaKey:$metaString")
                    if (metaString != "") {
                        value = metaString
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                value = ""
            }

            return value
        }


    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The name has to match the Dart side's channel name.
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_push_umeng")
        mChannel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mChannel?.setMethodCallHandler(null)
        // Clearing the static channel stops forwarding notifications to Dart.
        mChannel = null
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        mActivity = activityPluginBinding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        mActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        mActivity = activityPluginBinding.activity
    }

    override fun onDetachedFromActivity() {
        mActivity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // A local copy keeps the callbacks below on this Activity even if mActivity changes before
        // they run.
        val activity = mActivity
        if (activity == null) {
            result.error("-1", "Activity is null", null)
            return
        }
        when (call.method) {
            "init" -> {
                val application = activity.application
                // After setup has run, later Dart init calls are ignored along with their appKey
                // and appStart, yet they still reply true.
                if (!mInited) {
                    init(application, call.argument<String>("appKey"), call.argument<String>("appSecret"), call.argument<Boolean>("appStart") ?: false)
                }
                result.success(true)
            }
            "setAlias" -> {
                val alias = call.argument<String>("alias")
                val aliasType = call.argument<String>("aliasType")
                // The SDK callback may come on another thread, so the reply is posted to the UI
                // thread; a failure sends the SDK message with code "-1".
                PushAgent.getInstance(activity.application).setAlias(alias, aliasType) { isSuccess, msg ->
                    activity.runOnUiThread {
                        if (isSuccess) {
                            result.success(true)
                        } else {
                            result.error("-1", msg, null)
                        }
                    }

                }
            }
            "addAlias" -> {
                val alias = call.argument<String>("alias")
                val aliasType = call.argument<String>("aliasType")
                // Uses the same reply path as setAlias.
                PushAgent.getInstance(activity.application).addAlias(alias, aliasType) { isSuccess, msg ->
                    activity.runOnUiThread {
                        if (isSuccess) {
                            result.success(true)
                        } else {
                            result.error("-1", msg, null)
                        }
                    }

                }
            }
            "deleteAlias" -> {
                val alias = call.argument<String>("alias")
                val aliasType = call.argument<String>("aliasType")
                // Uses the same reply path as setAlias.
                PushAgent.getInstance(activity.application).deleteAlias(alias, aliasType) { isSuccess, msg ->
                    activity.runOnUiThread {
                        if (isSuccess) {
                            result.success(true)
                        } else {
                            result.error("-1", msg, null)
                        }
                    }

                }
            }
            "getDeviceToken" -> {

                // Falls back to the SDK's registrationId when the register callback has not fired
                // yet, and caches whatever it returns.
                if (TextUtils.isEmpty(mDeviceToken)) {
                    mDeviceToken = PushAgent.getInstance(activity.application).registrationId;
                }
                result.success(mDeviceToken);
            }
            else -> result.notImplemented()
        }
    }
}

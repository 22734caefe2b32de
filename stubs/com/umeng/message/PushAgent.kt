// Stand-in for the client API of Umeng's push SDK, whose service and servers can't be reached here:
// registration makes a device token from the app key and the device, and aliases are kept locally.
package com.umeng.message

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import java.util.UUID

import com.umeng.commonsdk.UMConfigure
import com.umeng.message.entity.UMessage

/**
 * Calls the register callback synchronously, before register returns, whereas the real SDK answers
 * only later, after its servers reply; alias calls likewise report success or failure at once.
 */
class PushAgent private constructor(private val context: Context) {
    var messageHandler = UmengMessageHandler()
    var notificationClickHandler = UmengNotificationClickHandler()
    var registrationId = ""
        private set
    private val aliases = HashMap<String, MutableSet<String>>()

    fun register(callback: IUmengRegisterCallback) {
        val appKey = UMConfigure.appKey
        if (appKey.isNullOrBlank() || UMConfigure.pushSecret.isNullOrBlank()) {
            callback.onFailure("-1", "UMConfigure.init needs an app key and a push secret")
            return
        }
        val device = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        registrationId = UUID.nameUUIDFromBytes("$appKey/$device".toByteArray()).toString()
        callback.onSuccess(registrationId)
    }

    /**
     * Only writes a log line here, unlike the real SDK, which reports each app start to Umeng for
     * its push statistics.
     */
    fun onAppStart() {
        Log.i("PushAgent", "app started")
    }

    fun setAlias(alias: String?, type: String?, callback: UTrack.ICallBack) =
        changeAlias(alias, type, callback) { set, name -> set.clear(); set.add(name) }

    fun addAlias(alias: String?, type: String?, callback: UTrack.ICallBack) =
        changeAlias(alias, type, callback) { set, name -> set.add(name) }

    fun deleteAlias(alias: String?, type: String?, callback: UTrack.ICallBack) =
        changeAlias(alias, type, callback) { set, name -> set.remove(name) }

    private fun changeAlias(alias: String?, type: String?, callback: UTrack.ICallBack, change: (MutableSet<String>, String) -> Boolean) {
        when {
            registrationId.isEmpty() -> callback.onMessage(false, "not registered")
            alias.isNullOrBlank() || type.isNullOrBlank() -> callback.onMessage(false, "alias and type must not be blank")
            else -> {
                change(aliases.getOrPut(type) { HashSet() }, alias)
                callback.onMessage(true, "")
            }
        }
    }

    companion object {
        private var instance: PushAgent? = null

        @JvmStatic
        fun getInstance(context: Context): PushAgent =
            instance ?: PushAgent(context.applicationContext).also { instance = it }
    }
}

interface IUmengRegisterCallback {
    fun onSuccess(deviceToken: String)

    fun onFailure(errorCode: String, errorMessage: String)
}

class UTrack {
    fun interface ICallBack {
        fun onMessage(isSuccess: Boolean, message: String)
    }
}

open class UmengMessageHandler {
    open fun getNotification(context: Context, msg: UMessage): Notification =
        Notification.Builder(context, "umeng")
            .setContentTitle(msg.title)
            .setContentText(msg.text)
            .setTicker(msg.ticker)
            .setSmallIcon(context.applicationInfo.icon)
            .build()
}

open class UmengNotificationClickHandler {
    open fun dealWithCustomAction(context: Context, msg: UMessage) {
    }

    open fun launchApp(context: Context, msg: UMessage) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

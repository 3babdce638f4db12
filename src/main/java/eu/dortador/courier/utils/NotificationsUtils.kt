/*
 * Fetches the Firebase Cloud Messaging registration token and stores it in LoginSession, checks
 * whether the app is in the foreground, and plays the app's bundled notification sound.
 * getCurrentToken is asynchronous: Firebase completes the task later, and only a successful result
 * reaches addDevice, which saves it. A failed fetch leaves any stored token as it was. The
 * foreground check reads the running processes on newer API levels and the top running task on
 * older ones.
 */
package eu.dortador.courier.utils

import android.app.ActivityManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

object NotificationsUtils {

    fun getCurrentToken(context: Context) {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            val token: String? = task.result
            addDevice(token, context)
        })
    }

    fun addDevice(fcmToken: String?, context: Context) {
        // Null or empty tokens are skipped, so this path never overwrites a saved token with an
        // empty one.
        if (!fcmToken.isNullOrEmpty()) {
            val session = LoginSession.getInstance(context)
            session.saveFCMToken(fcmToken.toString())
        }
    }

    fun isAppIsInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isInBackground = true
        // KITKAT_WATCH is API 20, so API 21 and above take the process-list branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = activityManager.runningAppProcesses
            // The app counts as foreground if any process at IMPORTANCE_FOREGROUND lists this
            // package. The loop keeps scanning after a match, but the flag only ever moves from
            // true to false.
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            // Asks for just the most recent task and compares its top activity's package with this
            // app's.
            val taskInfo = activityManager.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }

    fun playNotificationSound(context: Context) {
        try {
            // Points at the res/raw/notification resource inside this app's package.
            val notificationUri =
                Uri.parse("android.resource://" + context.packageName + "/raw/notification")
            val notificationRingtone = RingtoneManager.getRingtone(context, notificationUri)
            notificationRingtone.play()
        } catch (e: Exception) {
            // Any failure in building or playing the ringtone is printed and dropped, so callers
            // never see an exception.
            e.printStackTrace()
        }
    }
}

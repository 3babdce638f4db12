/*
 * Handles Firebase Cloud Messaging events for the courier app. A new token is passed to
 * NotificationsUtils.addDevice. A message is ignored unless the LoginSession reports a logged-in
 * user. Otherwise, its notification body may become a local notification, and its data map is
 * parsed for a payload type that either broadcasts an assigned order, opens the orders screen, or
 * logs the user out. Any parsing failure is logged and the message is dropped.
 */
package eu.dortador.courier.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import eu.dortador.courier.R
import eu.dortador.courier.api.Constants
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.orders.waiting.WaitingOrdersActivity
import eu.dortador.courier.ui.splash.SplashActivity
import io.intercom.android.sdk.Intercom
import org.json.JSONObject

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        NotificationsUtils.addDevice(token, baseContext)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        System.out.println("Message Received: $remoteMessage")
        println("Message Received: " + remoteMessage.data)

        val loginSession: LoginSession = LoginSession.getInstance(applicationContext)

        if (loginSession.isLoggedIn) {

            val notification = remoteMessage.notification
            if (notification != null) {
                System.out.println("Message Received: " + notification.body)
                handleNotification(notification.body)
            }

            try {
                // The data map's string form must hold a "data" object, which must hold a
                // "payload" object with a "type" string. Any missing key throws and ends up in the
                // catch below.
                val data = JSONObject(remoteMessage.data.toString()).getJSONObject("data")
                val payload = data.getJSONObject("payload")

                val type = payload.getString("type")
                val dataPack = payload.toString()

                // Types are compared ignoring case, and any type other than these three triggers
                // no action.
                if (type.equals("assignorder", true)) {
                    val intent = Intent()
                    intent.action = Constants.BROADCAST_ASSIGN_ORDER
                    // The order goes to this app's receivers only.
                    intent.setPackage(packageName)
                    // The whole payload is passed as a JSON string, under the same key as the
                    // action.
                    intent.putExtra(Constants.BROADCAST_ASSIGN_ORDER, dataPack)
                    sendBroadcast(intent)
                } else if (type.equals("acceptedorder", true)) {
                    val intent = Intent(this, OrdersActivity::class.java)
                    // NEW_TASK is needed to start an activity from a service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } else if (type.equals("logout", true)) {
                    // The session is cleared first. Then Intercom is logged out and the location
                    // service is stopped before the login screen is opened.
                    loginSession.logout()
                    Intercom.client().logout()
                    stopService(Intent(this, UpdateLocationService::class.java))
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("FirebaseMessaging", e.message.toString())
            }
        }
    }

    private fun handleNotification(messageBody: String?) {
        if (messageBody != null) {
            // A notification is posted and a sound played only when isAppIsInBackground returns
            // false.
            if (!NotificationsUtils.isAppIsInBackground(applicationContext)) {
                sendNotification(messageBody)
                NotificationsUtils.playNotificationSound(this)
            }
        }
    }

    private fun sendNotification(messageBody: String) {

        val intent: Intent
        // The match ignores case, so "New Order received" opens WaitingOrdersActivity. Any other
        // text opens SplashActivity.
        if (messageBody.contains("new order", true)) {
            intent = Intent(this, WaitingOrdersActivity::class.java)
        } else {
            intent = Intent(this, SplashActivity::class.java)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is always 0 and FLAG_ONE_SHOT lets the pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = Constants.FCMDefaultChannel
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Registering the same id again keeps the
        // existing channel rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, notificationBuilder.build())
    }
}

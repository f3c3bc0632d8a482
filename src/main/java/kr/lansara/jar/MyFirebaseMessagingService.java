/*
 * Handles Firebase data messages for the app. The data fields are parsed first. When a process of
 * this package is in the foreground, they are broadcast under the fcm_message action to the
 * receiver that LansaraFunction's fcm branch registers. When the app is not in the foreground, or
 * the noti field is "true", a high-priority notification is posted, which also wakes the screen
 * and vibrates. New tokens are only passed on to the base class.
 */
package kr.lansara.jar;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    /**
     * Scans the running processes for one named like this package at foreground importance; a null
     * list or no match gives false.
     */
    private boolean isForeground(Context context){
        boolean isInForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        if(processInfos != null){
            Iterator<ActivityManager.RunningAppProcessInfo> i = processInfos.iterator();
            while(i.hasNext())
            {
                ActivityManager.RunningAppProcessInfo appProcess = i.next();
                if(appProcess.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(getPackageName()))
                {
                    isInForeground = true;
                    break;
                }
            }
        }
        return isInForeground;

    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Reads only the data payload; any key missing from it gives null here.
        String strAlert = remoteMessage.getData().get("alert");
        String strBedge = remoteMessage.getData().get("bedge");
        String strSound = remoteMessage.getData().get("sound");
        String strNoti = remoteMessage.getData().get("noti");
        String strEtc = remoteMessage.getData().get("etc");
        String strId = remoteMessage.getData().get("id");

        // Only the text "true", in any letter case, gives true; a missing field gives false.
        boolean bNoti = Boolean.parseBoolean(strNoti);

        // Starts at 1, so a missing or non-numeric bedge such as "abc" leaves 1, while "5" gives
        // 5.
        int nBedge = 1;
        try {
            nBedge = Integer.parseInt(strBedge);
        } catch (Exception e) { }

        // Id gets the same default of 1 when missing or not a number.
        int nId = 1;
       try {
           nId = Integer.parseInt(strId);
       } catch (Exception e){}

        // The keys and types must match what FcmBroadcastReceiver reads; setPackage limits
        // delivery to this app.
        if (isForeground(this)) {
            Intent intent = new Intent();
            intent.setAction("fcm_message");
            intent.setPackage(getPackageName());
            intent.putExtra("alert", strAlert);
            intent.putExtra("bedge", nBedge);
            intent.putExtra("sound", strSound);
            intent.putExtra("noti", bNoti);
            intent.putExtra("etc", strEtc);
            intent.putExtra("id", nId);
            sendBroadcast(intent);
        }

        // Worked cases: in the background only the notification is posted; in the foreground with
        // noti "true" both the broadcast and the notification happen; in the foreground with noti
        // missing only the broadcast is sent.
        if (!isForeground(this) || bNoti) {
            String appName = "";
            // With no label resource, the literal label is used. The app name then serves as wake
            // lock tag, channel ID, channel name and title.
            if (getApplicationInfo().labelRes == 0) {
                appName = getApplicationInfo().nonLocalizedLabel.toString();
            } else {
                appName = getString(getApplicationInfo().labelRes);
            }

            // notify
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                appName);
            // Wakes the screen and holds it on for at most 10 seconds; this method doesn't release
            // the lock earlier.
            wakeLock.acquire(10000);

            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // If the activity is already on top of its task, it is reused rather than started
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using nId as the request code keeps pending intents for different ids apart, and
            // FLAG_ONE_SHOT lets each be used only once. Android 12 and later require a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, nId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The channel ID is the app name, matching the channel created below on Android 8 and
            // later. setNumber carries the parsed bedge count, and the small icon is looked up by
            // the name icon among the package's drawables.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, appName)
                .setContentIntent(pendingIntent)
                .setSmallIcon(this.getResources().getIdentifier("icon", "drawable", this.getPackageName()))
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setNumber(nBedge)
                .setContentTitle(appName)
                .setContentText(strAlert)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android 8. Creating the channel again on each message with
            // the same ID does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // Using nId means a later message with the same id replaces the notification already
            // shown.
            notificationManager.notify(nId, notificationBuilder.build());

            Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 1000 ms in addition to the notification's sound.
            v.vibrate(1000);
        }
    }
}

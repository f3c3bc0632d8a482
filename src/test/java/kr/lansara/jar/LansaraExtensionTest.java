/*
 * Exercises the extension the way the runtime would. Before each test, the entry activity is built
 * and resumed, a context is created and bound, and a listener stores every status event as "code
 * level" in events. call looks a function up by name, invokes it, and idles the main looper so
 * that posted toasts and broadcast deliveries have happened before the asserts. Device state is
 * set beforehand through Robolectric shadows. push hands a data map to a freshly created messaging
 * service, and putAppInBackground makes the app's process look backgrounded, which selects the
 * notification path.
 */
package kr.lansara.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import air.kr.lansara.mirror.AppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Runs the extension as the AIR runtime joins it, and pushes as FCM hands them to the service. */
@RunWith(RobolectricTestRunner.class)
public class LansaraExtensionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Status events in arrival order, each as code, a space, then level; the FCM tests parse the
     * level back out of these strings.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FREContext context;

    @Before
    public void loadExtension() {
        activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        LansaraExtension extension = new LansaraExtension();
        extension.initialize();
        context = extension.createContext("");
        context.bind(activity, (code, level) -> events.add(code + " " + level));
    }

    private FREObject call(String function, FREObject... args) {
        // An unknown name makes get return null and the call throw NullPointerException, failing
        // the test.
        FREObject result = context.getFunctions().get(function).call(context, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private int callForInt(String function) throws Exception {
        // getAsInt throws FRETypeMismatchException when the result holds no int, and a null result
        // throws NullPointerException, so a wrong type fails the test instead of being compared.
        return call(function).getAsInt();
    }

    @Test
    public void contextOffersTheNineFunctions() {
        assertEquals(new HashSet<>(Arrays.asList("test", "alert", "remote_video", "is_wifi", "is_mute",
            "vibrator", "phone_number", "set_badge", "fcm")), context.getFunctions().keySet());
        // test returns null and dispatches no status event.
        assertNull(call("test"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void alertShowsACentredToast() throws Exception {
        call("alert", FREObject.newObject("Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // This OR is the same value as Gravity.CENTER.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void remoteVideoSetsTheMp4TypeForAnyCaseOnly() throws Exception {
        // The upper-case .MP4 must still give video/mp4, while the .m3u8 below must give no type
        // at all.
        call("remote_video", FREObject.newObject("http://example.com/clip.MP4"));
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // second start.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://example.com/clip.MP4", video.getDataString());
        assertEquals("video/mp4", video.getType());

        call("remote_video", FREObject.newObject("http://example.com/live.m3u8"));
        video = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.com/live.m3u8", video.getDataString());
        assertNull(video.getType());
    }

    @Test
    public void isWifiAnswersWifiThenMobileThenNone() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the shadow's untouched networks the answer is 2. A connected Wi-Fi entry gives 1.
        // Disconnected entries, or a missing mobile entry, give 0.
        assertEquals(2, callForInt("is_wifi"));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, callForInt("is_wifi"));
        // One disconnected NetworkInfo fills both the Wi-Fi and mobile slots; its type field says
        // mobile, but only its disconnected state is expected to count.
        NetworkInfo off = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, off);
        assertEquals(0, callForInt("is_wifi"));
        // A null mobile entry must still answer 0, not throw.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(0, callForInt("is_wifi"));
    }

    @Test
    public void isMuteAnswersEachRingerMode() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent maps to 2, vibrate to 1 and normal to 0.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(2, callForInt("is_mute"));
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(1, callForInt("is_mute"));
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0, callForInt("is_mute"));
    }

    @Test
    public void vibratorVibratesForOneSecond() {
        call("vibrator");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void phoneNumberIsTheLineOneNumber() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
        assertEquals("01012345678", call("phone_number").getAsString());
    }

    @Test
    public void setBadgeBroadcastsTheCountOrZero() throws Exception {
        call("set_badge", FREObject.newObject(7));
        Intent badge = lastBroadcast();
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals("air.kr.lansara.mirror", badge.getStringExtra("badge_count_package_name"));
        assertEquals(AppEntry.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // The -1 default tells a missing extra apart from a real 0.
        assertEquals(7, badge.getIntExtra("badge_count", -1));

        call("set_badge", FREObject.newObject("seven"));
        // A string where an int is expected gives a count of 0 instead of failing the call.
        assertEquals(0, lastBroadcast().getIntExtra("badge_count", -1));
    }

    private Intent lastBroadcast() {
        // Broadcasts pile up over a test, so the latest is last; an empty list throws
        // IndexOutOfBoundsException.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void fcmSendsTheTokenAndForwardsMessages() throws Exception {
        call("fcm", FREObject.newObject("1:42:android:ab"));
        assertEquals(1, events.size());
        // The level of the fcm_token event is the registration token, which must contain no
        // whitespace.
        assertTrue(events.get(0).matches("fcm_token \\S+"));

        // Arguments are key, value, key, value; every value is a string, yet the JSON must carry
        // bedge and id as numbers and noti as false when it is absent.
        push("alert", "Hi", "bedge", "3", "sound", "ding", "etc", "x", "id", "7");
        assertEquals("fcm_message", events.get(1).split(" ")[0]);
        // The level is cut off after the fixed prefix instead of being split, because the JSON may
        // itself contain spaces.
        JSONObject json = new JSONObject(events.get(1).substring("fcm_message ".length()));
        assertEquals("Hi", json.getString("alert"));
        assertEquals(3, json.getInt("bedge"));
        assertEquals("ding", json.getString("sound"));
        assertEquals(false, json.getBoolean("noti"));
        assertEquals("x", json.getString("etc"));
        assertEquals(7, json.getInt("id"));
        // The app was never put in the background, so this push must not post a notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
        // In the stub, initializeApp throws when the default app is set up again for the same
        // application, so this checks that a second fcm call still ends in a token event.
        call("fcm", FREObject.newObject("1:42:android:ab"));
        assertTrue(events.get(events.size() - 1).matches("fcm_token \\S+"));
    }

    @Test
    public void fcmWithAnEmptyIdSetsNothingUp() throws Exception {
        call("fcm", FREObject.newObject(""));
        // The broadcast is limited to this app's package and sent after an fcm call with an empty
        // id, so any receiver that call had registered would produce an event here.
        app.sendBroadcast(new Intent("fcm_message").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void fcmWithoutNetworkReportsTheTokenFailure() throws Exception {
        // With no active network the stub's getInstanceId fails, and the only event must be this
        // fcm_error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("fcm", FREObject.newObject("1:42:android:ab"));
        assertEquals(Arrays.asList("fcm_error token - fail"), events);
    }

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Takes the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService creates the service first, and the following idle delivers any broadcast it
        // sent.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void putAppInBackground() {
        // Replaces the running-process list with one background entry for this package, so the app
        // no longer counts as in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    @Test
    public void pushInTheBackgroundNotifiesOnly() throws Exception {
        putAppInBackground();
        call("fcm", FREObject.newObject("1:42:android:ab"));
        push("alert", "Hi", "bedge", "3", "id", "7");

        // In the background only the token event arrives; the message is not forwarded to the
        // listener.
        assertEquals(1, events.size());
        // The notification id comes from the id field, its number from bedge and its text from
        // alert.
        Notification notification = notifications().getNotification(7);
        assertEquals("Lansara Mirror", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()),
            notification.getSmallIcon().getResId());
        // Tapping the notification must open the entry activity through an immutable
        // PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppEntry.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // A held wake lock and an active vibration are also expected for a background push.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void pushWithNotiInTheForegroundBroadcastsAndNotifies() throws Exception {
        call("fcm", FREObject.newObject("1:42:android:ab"));
        // An upper-case "TRUE" for noti still counts as true, so a foreground push both forwards
        // the message and posts notification 7.
        push("alert", "Hi", "noti", "TRUE", "id", "7");
        // Index 1, because index 0 holds the token event from the fcm call.
        assertTrue(events.get(1).startsWith("fcm_message "));
        assertNotNull(notifications().getNotification(7));
    }

    @Test
    public void pushWithBedgeOrIdMissingOrNotANumberUsesOne() {
        putAppInBackground();
        // No fcm call precedes this push. bedge "three" is not a number and id is missing, so both
        // fall back to 1, giving notification 1 with number 1 and no other notification.
        push("alert", "Hi", "bedge", "three");
        assertEquals(1, notifications().getNotification(1).number);
        assertEquals(1, notifications().size());
    }
}

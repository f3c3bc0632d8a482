/*
 * Drives the extension from the words of the calls system property. It builds and resumes the
 * entry activity, initializes the extension, and binds a context whose status events are printed.
 * It then splits the words into steps and runs each one, either as a named extension function or
 * as an FCM data message delivered to a freshly created messaging service. After every step it
 * drains the main looper and prints whatever newly appeared on the simulated device. The fields
 * keep count of what was already printed across steps, and the context is disposed before the
 * extension once the last step is done.
 */
package kr.lansara.jar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import air.kr.lansara.mirror.AppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the part of the Adobe AIR runtime and of Firebase Cloud Messaging, neither of which can be
 * had here, on Robolectric's Android:
 *
 *   mvn -q test -Dtest=AirRuntimeExample -Dcalls="is_wifi alert Hello fcm 1:42:android:ab push alert=Hi bedge=3"
 *
 * Each function name in calls starts a call and the words after it are its arguments, a whole
 * number as an int and anything else as a string. "push" hands the key=value pairs after it to
 * MyFirebaseMessagingService as an FCM data message. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Number of toasts already reported; a larger size of the shadow's toast list means a step
     * showed something new.
     */
    private int toastsShown;
    /**
     * Index of the first broadcast in the application's growing broadcast list that has not been
     * printed yet.
     */
    private int broadcastsSent;
    /**
     * Notifications already printed; the shadow returns every posted notification on each step, so
     * this set filters out the old ones.
     */
    private final Set<Notification> notificationsShown = new HashSet<>();

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so functions that need a
        // live activity see it as launched.
        Activity activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        FREExtension extension = new LansaraExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.bind(activity, (code, level) -> System.out.println("  status event " + code + ": " + level));
        Map<String, FREFunction> functions = context.getFunctions();

        List<List<String>> steps = new ArrayList<>();
        // An unset or blank property still yields one empty word here, so the run has one step
        // named by the empty string, which is reported as no function unless one has that name.
        for (String word : System.getProperty("calls", "").trim().split("\\s+")) {
            // A new step starts at the first word, at any function name and at push; any other
            // word becomes an argument of the current step. For example "alert Hello fcm 1:42"
            // gives [alert, Hello] and [fcm, 1:42], and "alert test" gives two steps, because an
            // argument spelled like a function name starts a call of its own.
            if (steps.isEmpty() || functions.containsKey(word) || word.equals("push")) {
                steps.add(new ArrayList<>());
            }
            steps.get(steps.size() - 1).add(word);
        }
        for (List<String> step : steps) {
            String name = step.get(0);
            List<String> args = step.subList(1, step.size());
            System.out.println(name + " " + args);
            if (name.equals("push")) {
                Map<String, String> data = new HashMap<>();
                for (String pair : args) {
                    // A limit of 2 keeps any later '=' inside the value, so "a=b=c" maps a to
                    // "b=c"; a word with no '=' maps to an empty value.
                    String[] keyValue = pair.split("=", 2);
                    data.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                // Each push gets a new service that Robolectric has created, so no service state
                // carries over between pushes.
                Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
            } else if (functions.containsKey(name)) {
                FREObject[] objects = new FREObject[args.size()];
                for (int i = 0; i < objects.length; i++) {
                    String arg = args.get(i);
                    // "-12" becomes an int and "12a" stays a string; digits beyond int range make
                    // parseInt throw NumberFormatException, which ends the whole run.
                    objects[i] = arg.matches("-?\\d+") ? FREObject.newObject(Integer.parseInt(arg)) : FREObject.newObject(arg);
                }
                // String concatenation prints a null result as "returned null".
                System.out.println("  returned " + functions.get(name).call(context, objects));
            } else {
                System.out.println("  no function of that name");
            }
            // Runs what the call posted to the main thread, such as toasts and broadcast
            // deliveries, so printDevice sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            printDevice(activity);
        }
        context.dispose();
        extension.dispose();
    }

    /** Prints what the device shows since the last step. */
    private void printDevice(Activity activity) {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        if (toastsShown < toasts.size()) {
            toastsShown = toasts.size();
            // Only the newest toast's text is printed, so if one step shows several toasts, the
            // earlier ones are not printed.
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // no start is printed twice.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started activity: " + started.getAction() + " " + started.getData() + " type " + started.getType());
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The counter is left past the last printed intent, so the next step resumes from there.
        for (; broadcastsSent < broadcasts.size(); broadcastsSent++) {
            Intent broadcast = broadcasts.get(broadcastsSent);
            System.out.println("  broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).isVibrating()) {
            System.out.println("  vibrating for " + shadowOf(vibrator).getMilliseconds() + " ms");
            // Advances the main looper's clock by the vibration length, so work scheduled for when
            // the vibration ends has run before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shadowOf(vibrator).getMilliseconds()));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // add returns false for a notification printed on an earlier step, so each one is
            // printed only once.
            if (notificationsShown.add(notification)) {
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / number " + notification.number);
            }
        }
    }
}

/*
 * Implements every native function listed in LansaraContext. The name given at construction picks
 * which branch of call runs; that branch reads its arguments from args and returns an FREObject or
 * null. The branches use the context's activity to reach system services: they show a toast, open
 * a video URL, report network and ringer state as codes, vibrate, read the phone number, broadcast
 * a badge count or set up Firebase. The fcm branch returns at once. Its results arrive later as
 * fcm_token, fcm_message or fcm_error status events, and the messages come through a receiver that
 * MyFirebaseMessagingService feeds by broadcast.
 */
package kr.lansara.jar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LansaraFunction implements FREFunction {
    /**
     * Name this instance was registered under; fixed at construction and read on every call to
     * choose a branch.
     */
    private String m_strFunction;

    LansaraFunction(String strFunction) {
        m_strFunction = strFunction;
    }

    /**
     * Shows msg briefly, centred on screen; call passes the activity as the context.
     */
    public void toast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * test does nothing. Any branch that returns no value falls through to the final return null,
     * and a branch whose argument read fails carries on with null or 0.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // test
        if (m_strFunction == "test")
        {

        }
        else if (m_strFunction == "alert")
        {
            // Stays null if the first argument can't be read as a string.
            String value = null;
            try {
                value = args[0].getAsString();
            } catch (FREInvalidObjectException e) {

            } catch (FRETypeMismatchException e) {

            } catch (FREWrongThreadException e) {

            }

            toast(context.getActivity(), value);
        }
        else if (m_strFunction == "remote_video")
        {
            String value = null;
            try {
                value = args[0].getAsString();
            } catch (FREInvalidObjectException e) {

            } catch (FRETypeMismatchException e) {

            } catch (FREWrongThreadException e) {

            }

            Intent intentVideo = null;
            // Takes the last three characters, lower-cased, as the extension. For example
            // ".../clip.MP4" gives "mp4", and the intent gets an explicit video/mp4 type; any
            // other ending sends only the URI.
            String strExt = value.substring(value.length() - 3).toLowerCase(Locale.getDefault());
            if (strExt.equals("mp4")) {
                intentVideo = new Intent(Intent.ACTION_VIEW);
                intentVideo.setDataAndType(Uri.parse(value), "video/mp4");
            } else {
                intentVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            }
            // Hands the intent to whichever app handles it; nothing is returned to the caller.
            context.getActivity().startActivity(intentVideo);
        }
        else if (m_strFunction == "is_wifi")
        {
            ConnectivityManager cm =
                (ConnectivityManager)context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // A device without the radio, such as a Wi-Fi-only tablet, has no NetworkInfo for it.
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isWiFi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();


            try
            {
                // Wi-Fi is checked first, so a device with both connected reports 1; mobile only
                // gives 2 and neither gives 0. A connection still being set up counts as
                // connected.
                return FREObject.newObject( isWiFi ?
                    1 : (isMobile?2:0)
                );
            } catch (FREWrongThreadException e) {

            }
        }
        else if (m_strFunction == "is_mute")
        {
            AudioManager am = (AudioManager)context.getActivity().getSystemService(Context.AUDIO_SERVICE);
            try{
                // Maps the ringer mode to 2 for silent, 1 for vibrate and 0 for normal; any other
                // mode leaves the switch and the call returns null.
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        return FREObject.newObject(2);

                    case AudioManager.RINGER_MODE_VIBRATE:
                        return FREObject.newObject(1);

                    case AudioManager.RINGER_MODE_NORMAL:
                        return FREObject.newObject(0);

                    default:
                }
            } catch (FREWrongThreadException e) {

            }


        }
        else if (m_strFunction == "vibrator")
        {
            Vibrator v = (Vibrator)context.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // One 1000 ms vibration; returns null.
            v.vibrate(1000);
        }
        else if (m_strFunction == "phone_number")
        {
            try{
                TelephonyManager phoneManager = (TelephonyManager)context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // The line-1 number is passed straight to newObject as the telephony service
                // reports it.
                return FREObject.newObject(phoneManager.getLine1Number());
            } catch (FREWrongThreadException e) {

            }
        }
        else if (m_strFunction == "set_badge")
        {
            // Defaults to 0 when the argument can't be read as an int, so a bad argument sends a
            // count of 0.
            int value = 0;
            try {
                value = args[0].getAsInt();
            } catch (FREInvalidObjectException e) {

            } catch (FRETypeMismatchException e) {

            } catch (FREWrongThreadException e) {

            }
            // The broadcast carries the count together with this package and the activity's class
            // name; only receivers listening for this action react to it.
            final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", context.getActivity().getPackageName());
            intent.putExtra("badge_count_class_name", context.getActivity().getClass().getName());
            intent.putExtra("badge_count", value);
            context.getActivity().sendBroadcast(intent);
        }
        else if (m_strFunction == "fcm")
        {
            try {
                // An empty first argument skips the whole set-up; otherwise the same string
                // becomes the Firebase application ID.
                if (!"".equals(args[0].getAsString())) {
                    try {
                        FirebaseOptions options = new FirebaseOptions.Builder()
                                .setApplicationId(args[0].getAsString())
                                .build();

                        // Errors, and the IllegalStateException of a second set-up when fcm is
                        // called again, are reported as an fcm_error status event.
                        FirebaseApp.initializeApp(context.getActivity(), options);
                    } catch (Error | IllegalStateException e) {
                        context.dispatchStatusEventAsync("fcm_error", e.toString());
                    }

                    // Local class that holds the context so it can report the token result as a
                    // status event once the asynchronous task finishes.
                    class FcmCompleteListener implements OnCompleteListener<InstanceIdResult> {
                        private FREContext freContext;
                        FcmCompleteListener(FREContext _freContext) { freContext = _freContext; }
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                freContext.dispatchStatusEventAsync("fcm_error", "token - fail");
                            } else {
                                // Get new Instance ID token
                                freContext.dispatchStatusEventAsync("fcm_token", task.getResult().getToken());
                            }
                        }
                    }

                    try {
                        // Requests the instance ID asynchronously; the listener runs later, after
                        // call has returned.
                        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmCompleteListener(context));
                    } catch (Error e) {
                        context.dispatchStatusEventAsync("fcm_error", e.toString());
                    }

                    // Receives the fcm_message broadcast that MyFirebaseMessagingService sends
                    // while the app is in the foreground, and forwards its extras as JSON under
                    // the same keys.
                    class FcmBroadcastReceiver extends BroadcastReceiver {
                        private FREContext freContext;
                        FcmBroadcastReceiver(FREContext _freContext) { freContext = _freContext; }
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                // A missing extra comes back as null, 0 or false. An intent with
                                // no extras at all throws, and the exception is reported as
                                // fcm_error.
                                JSONObject json = new JSONObject();
                                json.put("alert", intent.getExtras().getString("alert"));
                                json.put("bedge", intent.getExtras().getInt("bedge"));
                                json.put("sound", intent.getExtras().getString("sound"));
                                json.put("noti", intent.getExtras().getBoolean("noti"));
                                json.put("etc", intent.getExtras().getString("etc"));
                                json.put("id", intent.getExtras().getInt("id"));

                                JSONArray json_array = new JSONArray();
                                json_array.put(json);
                                // getString(0) on the one-element array yields the object's JSON
                                // text, for example {"alert":"hi","bedge":3,...}.
                                freContext.dispatchStatusEventAsync("fcm_message", json_array.getString(0));

                            } catch (Exception e) {
                                freContext.dispatchStatusEventAsync("fcm_error", e.toString());
                            }
                        }
                    }

                    BroadcastReceiver receiver = new FcmBroadcastReceiver(context);
                    // Registered on the activity for the fcm_message action and not exported, so
                    // other apps' broadcasts don't reach it; it stays registered after call
                    // returns.
                    ContextCompat.registerReceiver(context.getActivity(), receiver, new IntentFilter("fcm_message"),
                            ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } catch (FREInvalidObjectException e) {
            } catch (FRETypeMismatchException e) {
            } catch (FREWrongThreadException e) {

            }
        }
        // Reached by every branch that produces no value, and by any name that matches no branch.
        return null;
    }
}

// Stand-in for the Adobe AIR runtime's FREContext. The runtime binds the app's activity to the
// context and receives each status event that the context dispatches.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    /** The runtime's side of a status event. */
    public interface StatusListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusListener statusListener;

    /** Done by the runtime once it has created the context. */
    public void bind(Activity activity, StatusListener statusListener) {
        this.activity = activity;
        this.statusListener = statusListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        statusListener.onStatusEvent(code, level);
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}

// Stand-in for Firebase's FirebaseApp: the default app, set up once per application, with its options and context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // As in Firebase, the default app is set up once per process (here: per application).
        if (instance != null && instance.applicationContext == context.getApplicationContext()) {
            throw new IllegalStateException("The default FirebaseApp is already set up");
        }
        instance = new FirebaseApp(context.getApplicationContext(), options);
        return instance;
    }

    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}

// Stand-in for Firebase's FirebaseApp: the app set up last, with its options and context.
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

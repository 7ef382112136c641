/*
 * Application subclass whose static get casts a context's application context to this class;
 * onCreate adds nothing beyond the base call.
 */
package com.dorvetro.quick.app.dagger;

import android.app.Application;
import android.content.Context;

public class QuickApp extends Application {
    public static QuickApp get(Context context) {
        return (QuickApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

package com.brimero.school.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import b.c.a.b.c_2;
import b.c.a.b.d;
import app.connector.b_2;

import com.solravex.vtlib.AppContainer;
import com.solravex.vtschool.R;

public class TheApp extends Application {

    // Static section

    private static final String logTag = TheApp.class.getSimpleName();

    /**
     * Set only in onCreate. The lazy getters below read it, so they must not be called before
     * onCreate has run.
     */
    private static Context appContext;

    private static b.e.c.a.a_2 gapnApi;
    private static b_2 gapnClient = null;
    private static AppPreferences appPrefs;

    /* Lazily creating the single API client instance */
    public static synchronized b.e.c.a.a_2 getGapnApi() {
        if (gapnApi == null) {
            gapnApi = new b.e.c.a.a_2(appContext);
        }
        return gapnApi;
    }

    /* getting singleton access to the application pre-configured shared preferences */
    public static synchronized AppPreferences getAppPrefs() {
        // Returns null until onCreate has created the preferences.
        return appPrefs;
    }

    /**
     * Synchronized, so concurrent first calls still build only one client, bound to the
     * GAPNServerUrl resource.
     */
    public static synchronized b_2 getGapnClient() {
        if (gapnClient == null) {
            gapnClient = new b_2(appContext, appContext.getString(R.string.GAPNServerUrl));
        }
        return gapnClient;
    }

    // Instance Section

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        a.r.a_2.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // keeping the base context
        appContext = getBaseContext();

        // appContext must be assigned before these calls, since they all depend on it.
        AppContainer.init(appContext);

        appPrefs = new AppPreferences(appContext);

        // image loader init
        c_2 defaultOptions = new c_2.b_2()
                .t(Bitmap.Config.ARGB_8888)
                .v(true)
                .w(true)
                .u();

        b.c.a.b.e config = new b.c.a.b.e.b_2(appContext)
                .u(defaultOptions)
                .v(new b.c.a.b.m.a_2(appContext, 5000, 20000))
                .t();
        d.h().i(config);
    }
}

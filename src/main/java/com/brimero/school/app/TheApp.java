/*
 * Application subclass that, at process start, keeps the base context, initialises AppContainer,
 * creates the shared AppPreferences and configures the global image loader. Static getters give
 * the rest of the app the preferences, a lazily built DataHelper and a lazily built
 * FirebaseConnector. Each of these depends on appContext, so none of the getters gives a usable
 * result before onCreate has run. The getters are synchronized, so two threads making the first
 * call at the same moment still get a single instance.
 */
package com.brimero.school.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import androidx.multidex.MultiDex;
import app.connector.FirebaseConnector;
import b.transit.common.data.DataHelper;

import com.solravex.vtlib.AppContainer;
import com.solravex.vtschool.R;

public class TheApp extends Application {

    // Static section

    private static final String logTag = TheApp.class.getSimpleName();

    /**
     * Set in onCreate and passed to the lazy constructors below; it is null until then.
     */
    private static Context appContext;

    private static DataHelper gapnApi;
    private static FirebaseConnector gapnClient = null;
    private static AppPreferences appPrefs;

    /* Lazily creating the single API client instance */
    public static synchronized DataHelper getGapnApi() {
        if (gapnApi == null) {
            gapnApi = new DataHelper(appContext);
        }
        return gapnApi;
    }

    /* getting singleton access to the application pre-configured shared preferences */
    public static synchronized AppPreferences getAppPrefs() {
        // Unlike the other getters this never creates anything, so it returns null if called
        // before onCreate.
        return appPrefs;
    }

    public static synchronized FirebaseConnector getGapnClient() {
        if (gapnClient == null) {
            gapnClient = new FirebaseConnector(appContext, appContext.getString(R.string.GAPNServerUrl));
        }
        return gapnClient;
    }

    // Instance Section

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the startup code below.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // keeping the base context
        appContext = getBaseContext();

        AppContainer.init(appContext);

        // Built before any caller can reach it through getAppPrefs, which the messaging service
        // relies on.
        appPrefs = new AppPreferences(appContext);

        // image loader init
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Images are decoded as ARGB_8888 and cached both in memory and on disk; downloads use a
        // 5000 ms connect timeout and a 20000 ms read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new BaseImageDownloader(appContext, 5000, 20000))
                .build();
        ImageLoader.getInstance().init(config);
    }
}

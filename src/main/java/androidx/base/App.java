package androidx.base;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

/**
 * The app's Application: initialises Hawk once and keeps itself in {@link #instance}
 * (read by the add-on through IkdsEpg.appContext).
 */
public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
    }
}

/*
 * Stand-in for the Play Store on the device, which answers Play Core's in-app update requests and
 * cannot be had under Robolectric. A Robolectric shadow of Play Core's AppUpdateManagerFactory, applied
 * by a test with @Config(shadows = ShadowAppUpdateManagerFactory.class): create hands out Play Core's
 * own FakeAppUpdateManager, which offers no update until a test's own call does.
 */
package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    /** The store that create handed out last, for a test to drive. */
    public static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        store = new FakeAppUpdateManager(context);
        return store;
    }
}

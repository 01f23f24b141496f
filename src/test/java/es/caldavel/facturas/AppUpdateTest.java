/*
 * Drives the LavAppUpdate plugin through the bridge the way the page does, with Page posting each
 * call and reading back the answer the bridge runs in the WebView. The install source is set on
 * Robolectric's package manager before a check. Tests that apply ShadowAppUpdateManagerFactory get
 * the FakeAppUpdateManager held in its static store, and step it through offering, accepting,
 * downloading and installing an update. A state listener is added before the flow starts, and its
 * events are read back by the listener's callbackId.
 */
package es.caldavel.facturas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static playstore.ShadowAppUpdateManagerFactory.store;

import com.google.android.play.core.install.model.AppUpdateType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import playstore.ShadowAppUpdateManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private MainActivity activity;

    @Before
    public void start() {
        // A new MainActivity for each test, on a device whose WebView reports a version.
        activity = Page.start();
    }

    private void installedBy(String installer) {
        // Sets the same package as both initiating and installing app; the check answer changes
        // with it, as the first test shows.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), installer, installer);
    }

    private JSONObject call(String method) throws Exception {
        // Always sends empty options and returns the whole answer, so callers pick data or error
        // from it.
        return Page.call(activity, "LavAppUpdate", method, "{}");
    }

    private String status(String listener) throws Exception {
        // Waits for an event on this listener that has not been read yet, so each call sees the
        // next state rather than the last one again.
        return Page.answer(activity, listener).getJSONObject("data").getString("status");
    }

    @Test
    public void checkSaysWhyPlayCannotOfferAnUpdate() throws Exception {
        installedBy("com.android.packageinstaller");
        JSONObject check = call("check").getJSONObject("data");
        assertEquals("not-play", check.getString("reason"));
        assertEquals(8, check.getInt("versionCode"));
        assertEquals("2.6", check.getString("versionName"));

        // Without the shadow applied, a Play install gets no update info and reports play-error.
        installedBy(LavAppUpdatePlugin.PLAY);
        check = call("check").getJSONObject("data");
        assertTrue(check.getBoolean("fromPlay"));
        assertEquals("play-error", check.getString("reason"));
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void checkOffersOnlyFlexibleUpdates() throws Exception {
        installedBy(LavAppUpdatePlugin.PLAY);
        assertFalse(call("check").getJSONObject("data").getBoolean("available"));

        store.setUpdateAvailable(9, AppUpdateType.FLEXIBLE);
        JSONObject check = call("check").getJSONObject("data");
        assertTrue(check.getBoolean("available"));
        assertEquals(9, check.getInt("availableVersionCode"));
        assertEquals("2.6", check.getString("versionName"));

        // An update that allows only IMMEDIATE is not reported as available.
        store.setUpdateAvailable(10, AppUpdateType.IMMEDIATE);
        assertFalse(call("check").getJSONObject("data").getBoolean("available"));
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void startFlexibleStartsPlaysFlowOnlyForAnOfferedUpdate() throws Exception {
        // No install source is set here; startFlexible answers unavailable until the store offers
        // a flexible update.
        assertEquals("unavailable", call("startFlexible").getJSONObject("data").getString("result"));
        store.setUpdateAvailable(9, AppUpdateType.FLEXIBLE);
        assertEquals("accepted", call("startFlexible").getJSONObject("data").getString("result"));
    }

    /** The page listens for "state" and the store downloads an accepted update; returns the listener's callbackId. */
    private String download() throws Exception {
        String listener = Page.send(activity, "LavAppUpdate", "addListener", "{\"eventName\":\"state\"}");
        store.setUpdateAvailable(9, AppUpdateType.FLEXIBLE);
        // The flow is started before the store accepts on the user's behalf, and each store step
        // below then sends one state event.
        call("startFlexible");
        store.userAcceptsUpdate();
        assertEquals("pending", status(listener));
        store.downloadStarts();
        assertEquals("downloading", status(listener));
        store.downloadCompletes();
        assertEquals("downloaded", status(listener));
        return listener;
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void stateEventsReachThePage() throws Exception {
        download();
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void completeInstallsTheDownloadedUpdate() throws Exception {
        String listener = download();
        assertTrue(call("complete").getBoolean("success"));
        // complete answers success at once; the installed event follows only when the store
        // finishes the install.
        store.installCompletes();
        assertEquals("installed", status(listener));
    }

    @Test
    public void untrustedPageIsRejected() throws Exception {
        activity.getBridge().getWebView().loadUrl("https://other.example");
        assertEquals("Untrusted origin", call("check").getJSONObject("error").getString("message"));
    }
}

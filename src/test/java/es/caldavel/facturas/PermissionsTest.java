/*
 * Exercises the LavPermissions plugin and MainActivity's answers to media requests from the
 * WebView. Plugin calls go through Page, and each Android permission dialog shows up as an
 * activity started for result. screen waits for that activity; answer completes it by granting the
 * allowed names to the application shadow and returning a results intent. Onboarding progress
 * lives in the lav-runtime-onboarding preferences, alongside a permission-installation file in the
 * no-backup directory. Calling Page.start again acts as a restart on the same app data, and media
 * requests are handed straight to the chrome client.
 */
package es.caldavel.facturas;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Page.start();
        // Camera and microphone hardware is present by default, so those permissions report prompt
        // instead of unsupported.
        features(true);
    }

    private void features(boolean present) {
        PackageManager packages = activity.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_MICROPHONE, present);
    }

    private JSONObject call(String method) throws Exception {
        return Page.call(activity, "LavPermissions", method, "{}");
    }

    /** Waits for Android's permission screen and returns the intent that started it. */
    private Intent screen() throws Exception {
        return Page.until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null ? null : next.intent;
        });
    }

    /** Answers the permission screen as the user would: allows those named, refuses the rest. */
    private String[] answer(Intent screen, String... allowed) {
        String[] names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Entries left at 0 equal PERMISSION_GRANTED; for names {CAMERA, RECORD_AUDIO} with
        // RECORD_AUDIO allowed, results become {DENIED, GRANTED} and only RECORD_AUDIO is granted
        // to the app.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Granting on the application too makes later permission checks agree with the
            // dialog's result.
            if (Arrays.asList(allowed).contains(names[i])) shadowOf(activity.getApplication()).grantPermissions(names[i]);
            else results[i] = PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the callbacks the result triggers before the caller looks at the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void getStateReportsPermissionsFeaturesAndVersion() throws Exception {
        // A fresh install: nothing asked yet, onboarding not shown, and the app's version name and
        // code.
        JSONObject state = call("getState").getJSONObject("data");
        assertEquals("prompt", state.getString("camera"));
        assertEquals("prompt", state.getString("microphone"));
        assertFalse(state.getBoolean("shown"));
        assertEquals("2.6", state.getString("version"));
        assertEquals(8, state.getInt("versionCode"));

        features(false);
        state = call("getState").getJSONObject("data");
        assertEquals("unsupported", state.getString("camera"));
        assertEquals("unsupported", state.getString("microphone"));
    }

    @Test
    public void onboardingAsksEachPermissionOnceInTurn() throws Exception {
        // Sent without waiting: this call answers only after every onboarding step is done.
        String id = Page.send(activity, "LavPermissions", "startOnboarding", "{}");
        assertArrayEquals(new String[] {CAMERA}, answer(screen(), CAMERA));
        // The microphone dialog is opened next but left unanswered for now.
        Intent microphone = screen();

        // A second call during onboarding answers at once with the current state, camera already
        // granted, and opens no dialog of its own, as the later steps show.
        JSONObject meanwhile = call("startOnboarding").getJSONObject("data");
        assertEquals("granted", meanwhile.getString("camera"));
        assertFalse(meanwhile.getBoolean("shown"));

        // Refusing the microphone and then notifications still moves onboarding on; the first
        // call's answer then reports notifications under receive.
        assertArrayEquals(new String[] {RECORD_AUDIO}, answer(microphone));
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, answer(screen()));
        JSONObject state = Page.answer(activity, id).getJSONObject("data");
        assertEquals("granted", state.getString("camera"));
        assertEquals("denied", state.getString("microphone"));
        assertEquals("denied", state.getString("receive"));
        assertTrue(state.getBoolean("shown"));

        // Once shown, onboarding answers straight away and opens no dialog.
        assertTrue(call("startOnboarding").getJSONObject("data").getBoolean("shown"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void restartDoesNotAskTheConsumedStepAgain() throws Exception {
        Page.send(activity, "LavPermissions", "startOnboarding", "{}");
        screen();

        // After a restart on the same data, onboarding resumes at the microphone: the camera step
        // counts as used once its dialog was opened.
        activity = Page.start();
        Page.send(activity, "LavPermissions", "startOnboarding", "{}");
        assertArrayEquals(new String[] {RECORD_AUDIO}, answer(screen()));
    }

    @Test
    public void freshInstallClearsRestoredProgress() throws Exception {
        // Writing DONE as the next step makes getState report shown without running onboarding.
        activity.getSharedPreferences("lav-runtime-onboarding", Context.MODE_PRIVATE).edit().putInt("next", PermissionSequence.DONE).commit();
        assertTrue(call("getState").getJSONObject("data").getBoolean("shown"));

        // Removing this file from the no-backup directory, which Android backups do not carry,
        // makes the next start count as a fresh install and clear the saved progress.
        assertTrue(new File(activity.getNoBackupFilesDir(), "permission-installation").delete());
        activity = Page.start();
        assertFalse(call("getState").getJSONObject("data").getBoolean("shown"));
    }

    @Test
    public void openSettingsShowsThisAppsDetails() throws Exception {
        // openSettings answers success and opens the app details screen for this package.
        assertTrue(call("openSettings").getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:es.caldavel.facturas"), settings.getData());
    }

    @Test
    public void untrustedPageIsRejected() throws Exception {
        // Plain http on the billing host and an https page on another host are both refused with
        // the same error message.
        for (String url : new String[] {"http://billing-app.example", "https://other.example"}) {
            activity.getBridge().getWebView().loadUrl(url);
            JSONObject answer = call("getState");
            assertFalse(answer.getBoolean("success"));
            assertEquals("Untrusted origin", answer.getJSONObject("error").getString("message"));
        }
    }

    /** A media request as the WebView hands it to MainActivity; it records the answer. */
    private static final class MediaRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * granted stays null and denied false until the handler answers the request.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private MediaRequest request(String origin, String... resources) {
        MediaRequest request = new MediaRequest(origin, resources);
        // The request goes to the chrome client MainActivity installed, as the WebView would pass
        // it, then the looper runs whatever answer was queued.
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void mediaRequestGrantsOnlyWhatTheUserAllows() throws Exception {
        // Video and audio capture map to one dialog asking CAMERA then RECORD_AUDIO; with only
        // audio allowed, only the audio resource is granted.
        MediaRequest request = request("https://billing-app.example", RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, answer(screen(), RECORD_AUDIO));
        assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, request.granted);
    }

    @Test
    public void mediaRequestIsAnsweredAtOnceWithoutADialog() {
        // A request from another host is denied without a dialog, and so is a protected media id
        // request.
        assertTrue(request("https://other.example", RESOURCE_AUDIO_CAPTURE).denied);
        assertTrue(request("https://billing-app.example", RESOURCE_PROTECTED_MEDIA_ID).denied);
        // With both permissions already held, video capture is granted at once; no dialog was
        // started by any of the three requests.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE},
                request("https://billing-app.example", RESOURCE_VIDEO_CAPTURE).granted);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void newerWaitingMediaRequestDeniesTheOlder() {
        MediaRequest older = request("https://billing-app.example", RESOURCE_VIDEO_CAPTURE);
        // The older request is still waiting on its dialog, so it is not denied yet.
        assertFalse(older.denied);
        // A second request while the first is still waiting makes the first one be denied.
        request("https://www.billing-app.example", RESOURCE_AUDIO_CAPTURE);
        assertTrue(older.denied);
    }
}

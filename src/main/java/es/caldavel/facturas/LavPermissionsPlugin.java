/*
 * Runs a one-time runtime-permission onboarding for camera, microphone and, on Android 13 and
 * later, notifications, and reports each permission's state to the web layer. Progress is a single
 * integer "next" in private SharedPreferences. load clears it on a fresh install, advance reads
 * and increments it, PermissionSequence maps each step to an alias, and the permission callback
 * re-enters advance after each system dialog. Every public method first runs the page-origin
 * check, which rejects the call when it fails.
 */
package es.caldavel.facturas;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(
        name = "LavPermissions",
        permissions = {
                @Permission(alias = "camera", strings = {Manifest.permission.CAMERA}),
                @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
                @Permission(alias = "receive", strings = {Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class LavPermissionsPlugin extends Plugin {
    private SharedPreferences prefs;
    // True from startOnboarding until advance resolves or an error rejects; a call that arrives
    // meanwhile only receives the current state.
    private boolean running;

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences("lav-runtime-onboarding", Context.MODE_PRIVATE);
        // The marker lives in no-backup storage, so a missing marker means a fresh install:
        // restored onboarding progress is discarded.
        File marker = new File(getContext().getNoBackupFilesDir(), "permission-installation");
        // commit writes synchronously, so the reset is stored before the marker is created; if
        // createNewFile fails, the reset runs again on the next load.
        if (!marker.exists()) {
            prefs.edit().clear().commit();
            try {
                marker.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean trusted(PluginCall call) {
        if (MainActivity.isTrustedPage(getBridge())) return true;
        call.reject("Untrusted origin");
        return false;
    }

    private boolean hasCamera() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private boolean hasMicrophone() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    // Camera and microphone report the Capacitor permission state, or "unsupported" when the
    // device lacks that hardware feature.
    private JSObject state() {
        JSObject object = new JSObject();
        object.put("camera", hasCamera() ? getPermissionState("camera").toString() : "unsupported");
        object.put("microphone", hasMicrophone() ? getPermissionState("microphone").toString() : "unsupported");
        // Notifications count as granted only when the system switch is on and, from API 33, the
        // "receive" alias is granted; below 33 anything else reads "denied", and from 33 the alias
        // state itself is reported, such as "prompt" before its dialog.
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("receive") == PermissionState.GRANTED);
        object.put("receive", enabled ? "granted" : Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? "denied" : getPermissionState("receive").toString());
        // True once every step index has been consumed, whether or not each step actually showed a
        // dialog.
        object.put("shown", prefs.getInt("next", 0) >= PermissionSequence.DONE);
        object.put("version", BuildConfig.VERSION_NAME);
        object.put("versionCode", BuildConfig.VERSION_CODE);
        return object;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            if (!trusted(call)) return;
            call.resolve(state());
        } catch (Throwable ignored) {
            call.reject("Permission state unavailable");
        }
    }

    @PluginMethod
    public void startOnboarding(PluginCall call) {
        try {
            if (!trusted(call)) return;
            if (running) {
                call.resolve(state());
                return;
            }
            running = true;
            advance(call);
        } catch (Throwable ignored) {
            running = false;
            call.reject("Permission onboarding unavailable");
        }
    }

    // Walks the onboarding steps, persisting progress before each request so every step is asked at most once.
    private void advance(PluginCall call) {
        while (prefs.getInt("next", 0) < PermissionSequence.DONE) {
            int step = prefs.getInt("next", 0);
            // Written before the request, so a step whose dialog is interrupted is skipped on the
            // next run rather than asked again.
            prefs.edit().putInt("next", step + 1).commit();
            String alias = PermissionSequence.alias(step, Build.VERSION.SDK_INT, hasCamera(), hasMicrophone());
            // Steps for missing hardware, or step 2 below Android 13, yield null and are passed
            // over.
            if (alias == null) continue;
            // Only permissions still in a prompt state are requested.
            if (getPermissionState(alias) == PermissionState.GRANTED || getPermissionState(alias) == PermissionState.DENIED) continue;
            // Leaves the loop; when the dialog closes Capacitor calls onOnboardingPermission with
            // the same call, which resumes at the stored next step.
            requestPermissionForAlias(alias, call, "onOnboardingPermission");
            return;
        }
        // Reached only when next has reached DONE, so the call resolves with the final state.
        running = false;
        call.resolve(state());
    }

    @PermissionCallback
    private void onOnboardingPermission(PluginCall call) {
        try {
            advance(call);
        } catch (Throwable ignored) {
            running = false;
            call.reject("Permission onboarding unavailable");
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            if (!trusted(call)) return;
            // Opens this app's system settings page, where permissions denied during onboarding
            // can be changed; the call resolves as soon as the activity starts.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Throwable ignored) {
            call.reject("Settings unavailable");
        }
    }
}

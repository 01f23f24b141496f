/*
 * Exposes Google Play in-app update checks to the web layer as the Capacitor plugin
 * "LavAppUpdate". load creates one AppUpdateManager and registers a listener that forwards each
 * install-state change as a "state" event, and handleOnDestroy unregisters it. Every plugin method
 * first runs MainActivity's page-origin check, then copies the shared manager field into a local
 * before using it. check reports whether a flexible update can be offered, startFlexible launches
 * the Play flexible flow, and complete asks Play to install an update that has already been
 * downloaded.
 */
package es.caldavel.facturas;

import android.app.Activity;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

@CapacitorPlugin(name = "LavAppUpdate")
public class LavAppUpdatePlugin extends Plugin {
    /**
     * Package name of the Play Store installer; base() compares installer() against it to set
     * fromPlay.
     */
    static final String PLAY = "com.android.vending";
    /**
     * Stays null when Play Core could not be created in load; every method checks for null before
     * use.
     */
    private AppUpdateManager manager;
    /**
     * Sends the mapped status name to JavaScript listeners of the "state" event; errors are
     * swallowed so a failed notification does not propagate back into Play Core.
     */
    private final InstallStateUpdatedListener listener = state -> {
        try {
            JSObject object = new JSObject();
            object.put("status", status(state.installStatus()));
            notifyListeners("state", object);
        } catch (Throwable ignored) {
        }
    };

    @Override
    public void load() {
        try {
            // Any failure here leaves manager null, which check reports as "play-error",
            // startFlexible as "unavailable" and complete as a no-op.
            manager = AppUpdateManagerFactory.create(getContext());
            manager.registerListener(listener);
        } catch (Throwable ignored) {
            manager = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            if (manager != null) manager.unregisterListener(listener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true when the WebView's current URL passes MainActivity.isTrustedPage; otherwise it
     * rejects the call itself, so callers only need to return on false.
     */
    private boolean trusted(PluginCall call) {
        if (MainActivity.isTrustedPage(getBridge())) return true;
        call.reject("Untrusted origin");
        return false;
    }

    /**
     * Returns the installing package, or null if none is recorded or the lookup throws; API 30 and
     * later use getInstallSourceInfo, and older releases use getInstallerPackageName.
     */
    private String installer() {
        try {
            PackageManager pm = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = pm.getInstallSourceInfo(packageName);
                return source.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Maps a Play Core install status to the name reported to the web layer.
    static String status(int value) {
        // Any other code, including one this switch does not list, maps to "unknown" rather than
        // throwing.
        switch (value) {
            case InstallStatus.PENDING: return "pending";
            case InstallStatus.DOWNLOADING: return "downloading";
            case InstallStatus.DOWNLOADED: return "downloaded";
            case InstallStatus.INSTALLING: return "installing";
            case InstallStatus.INSTALLED: return "installed";
            case InstallStatus.FAILED: return "failed";
            case InstallStatus.CANCELED: return "canceled";
            default: return "unknown";
        }
    }

    /**
     * Builds the fields shared by every check response; check then adds its own fields to this
     * same object.
     */
    private JSObject base() {
        JSObject object = new JSObject();
        object.put("versionCode", BuildConfig.VERSION_CODE);
        object.put("versionName", BuildConfig.VERSION_NAME);
        object.put("fromPlay", PLAY.equals(installer()));
        return object;
    }

    /**
     * Mutates the given object in place and returns it so it can go straight into resolve.
     */
    private static JSObject unavailable(JSObject object, String reason) {
        object.put("available", false);
        object.put("reason", reason);
        return object;
    }

    /**
     * Resolves either with a reason ("not-play" or "play-error") or with available,
     * availableVersionCode and status; only an exception before the asynchronous query starts
     * rejects the call.
     */
    @PluginMethod
    public void check(PluginCall call) {
        try {
            if (!trusted(call)) return;
            JSObject object = base();
            // An install with no recorded installer gives null, which does not equal PLAY, so no
            // Play query is made and the reason is "not-play".
            if (!object.getBool("fromPlay")) {
                call.resolve(unavailable(object, "not-play"));
                return;
            }
            AppUpdateManager current = manager;
            if (current == null) {
                call.resolve(unavailable(object, "play-error"));
                return;
            }

            current.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        try {
                            // An update counts only if Play reports one and allows the flexible
                            // type; an update allowed only as immediate gives available false
                            // while availableVersionCode still carries its code.
                            boolean available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
                            object.put("available", available);
                            object.put("availableVersionCode", info.availableVersionCode());
                            object.put("status", status(info.installStatus()));
                            call.resolve(object);
                        } catch (Throwable ignored) {
                            call.resolve(unavailable(object, "play-error"));
                        }
                    })
                    .addOnFailureListener(e -> call.resolve(unavailable(object, "play-error")));
        } catch (Throwable ignored) {
            call.reject("Update check unavailable");
        }
    }

    /**
     * Resolves "unavailable", "accepted" for RESULT_OK or "canceled" for any other result code;
     * Play failures reject with a message naming the failing stage.
     */
    @PluginMethod
    public void startFlexible(PluginCall call) {
        try {
            if (!trusted(call)) return;
            Activity activity = getActivity();
            AppUpdateManager current = manager;

            if (current == null || activity == null) {
                JSObject unavailable = new JSObject();
                unavailable.put("result", "unavailable");
                call.resolve(unavailable);
                return;
            }

            // The flow is started from an AppUpdateInfo fetched here, not from the result of an
            // earlier check.
            current.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        try {
                            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE ||
                                    !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                JSObject unavailable = new JSObject();
                                unavailable.put("result", "unavailable");
                                call.resolve(unavailable);
                                return;
                            }

                            current
                                    .startUpdateFlow(info, activity,
                                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
                                    .addOnSuccessListener(resultCode -> {
                                        JSObject result = new JSObject();
                                        // Acceptance only starts the background download; its
                                        // progress then arrives through the listener as "state"
                                        // events.
                                        result.put("result", resultCode == Activity.RESULT_OK
                                                ? "accepted"
                                                : "canceled");
                                        call.resolve(result);
                                    })
                                    .addOnFailureListener(e -> call.reject("Play update flow failed"));
                        } catch (Throwable ignored) {
                            call.reject("Play update flow failed");
                        }
                    })
                    .addOnFailureListener(e -> call.reject("Play update info failed"));
        } catch (Throwable ignored) {
            call.reject("Play update unavailable");
        }
    }

    /**
     * Resolves with no payload whether or not a manager exists; with one, completeUpdate asks Play
     * to install the downloaded update, which restarts the app.
     */
    @PluginMethod
    public void complete(PluginCall call) {
        try {
            if (!trusted(call)) return;
            AppUpdateManager current = manager;
            if (current != null) current.completeUpdate();
            call.resolve();
        } catch (Throwable ignored) {
            call.reject("Play update unavailable");
        }
    }
}

/*
 * Hosts the Capacitor WebView, registers both custom plugins and decides which pages count as the
 * app's own: an https URL whose host is in TRUSTED_HOSTS. The plugins call isTrustedPage on every
 * method, and the replaced WebChromeClient applies the same origin rule to web camera and
 * microphone requests. A web request that still needs Android permissions waits in pending and
 * pendingResources until onRequestPermissionsResult grants the subset the user allowed.
 */
package es.caldavel.facturas;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {
    private static final Set<String> TRUSTED_HOSTS = new HashSet<>(Arrays.asList(
            "billing-app.example",
            "www.billing-app.example",
            "preview.billing-app.example"
    ));
    /**
     * Request code that ties onRequestPermissionsResult to requests made by handleWebPermission.
     */
    private static final int REQ_MEDIA = 4711;
    /**
     * At most one web request waits for the Android dialog; a newer one denies the older.
     */
    private PermissionRequest pending;
    private String[] pendingResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(LavPermissionsPlugin.class);
        registerPlugin(LavAppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Moved to the UI thread before pending state is read or changed and permissions
                // are requested.
                runOnUiThread(() -> handleWebPermission(request));
            }
        });
    }

    static boolean isTrusted(Uri uri) {
        // Scheme and exact host must both match; http on a listed host, or a subdomain absent from
        // the set, fails.
        return uri != null && "https".equals(uri.getScheme()) && TRUSTED_HOSTS.contains(uri.getHost());
    }

    static boolean isTrustedPage(Bridge bridge) {
        try {
            if (bridge == null || bridge.getWebView() == null) return false;
            // On the main thread the URL is read directly, since waiting on a task posted to this
            // same thread would only time out.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return isTrusted(Uri.parse(bridge.getWebView().getUrl()));
            }
            // The WebView may only be read on the main thread; wait briefly for its URL.
            FutureTask<String> task = new FutureTask<>(() -> bridge.getWebView().getUrl());
            new Handler(Looper.getMainLooper()).post(task);
            // A timeout, interruption or null URL all yield false.
            String current = task.get(2, TimeUnit.SECONDS);
            return current != null && isTrusted(Uri.parse(current));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void handleWebPermission(PermissionRequest request) {
        if (!isTrusted(request.getOrigin())) {
            request.deny();
            return;
        }
        List<String> requested = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Only audio and video capture are handled; any other resource is dropped, and if none
        // remain the request is denied.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                requested.add(resource);
                if (!granted(Manifest.permission.RECORD_AUDIO)) missing.add(Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                requested.add(resource);
                if (!granted(Manifest.permission.CAMERA)) missing.add(Manifest.permission.CAMERA);
            }
        }
        if (requested.isEmpty()) {
            request.deny();
            return;
        }
        if (missing.isEmpty()) {
            request.grant(requested.toArray(new String[0]));
            return;
        }
        if (pending != null) pending.deny();
        pending = request;
        pendingResources = requested.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_MEDIA);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MEDIA || pending == null) return;
        List<String> resources = new ArrayList<>();
        // Grants only resources whose permission is now held; for a request covering both, where
        // the user allowed only the camera, video capture alone is granted.
        for (String resource : pendingResources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && granted(Manifest.permission.RECORD_AUDIO)) resources.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && granted(Manifest.permission.CAMERA)) resources.add(resource);
        }
        if (resources.isEmpty()) pending.deny();
        else pending.grant(resources.toArray(new String[0]));
        pending = null;
        pendingResources = null;
    }
}

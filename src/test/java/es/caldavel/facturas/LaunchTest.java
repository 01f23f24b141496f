/*
 * Starts MainActivity once and checks what setup leaves: the page loaded first, both plugins
 * registered, isTrustedPage returning true for that page, and the WebView's chrome client.
 */
package es.caldavel.facturas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsTheBridgeOnTheBillingPageWithBothPlugins() {
        MainActivity activity = Page.start();
        Bridge bridge = activity.getBridge();

        assertEquals("https://billing-app.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("LavPermissions"));
        assertNotNull(bridge.getPlugin("LavAppUpdate"));
        assertTrue(MainActivity.isTrustedPage(bridge));
        // The chrome client is a class declared inside MainActivity; PermissionsTest hands media
        // requests to it.
        assertEquals(MainActivity.class, shadowOf(bridge.getWebView()).getWebChromeClient().getClass().getEnclosingClass());
    }
}

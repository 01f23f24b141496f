/*
 * Maps an onboarding step index to a permission alias, or null for absent hardware, API below 33,
 * or any other index.
 */
package es.caldavel.facturas;

import android.os.Build;

final class PermissionSequence {
    static final int DONE = 3;

    static String alias(int step, int sdk, boolean camera, boolean microphone) {
        if (step == 0) return camera ? "camera" : null;
        if (step == 1) return microphone ? "microphone" : null;
        if (step == 2 && sdk >= Build.VERSION_CODES.TIRAMISU) return "receive";
        return null;
    }
}

package com.alnezo.aryaledger;

/** Classifies the device form factor from its smallest screen width in dp. */
final class RuntimeDeviceProfile {
    static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private RuntimeDeviceProfile() {}

    /**
     * The boundary is inclusive: 600 dp gives "tablet" and 599 dp gives "phone".
     */
    static String formFactor(int smallestScreenWidthDp) {
        return smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP ? "tablet" : "phone";
    }
}

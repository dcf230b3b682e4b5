package com.alnezo.aryaledger;

import java.util.Arrays;

/** Conservative acceptance rule for signer rotations. */
final class SignerContinuity {
    private SignerContinuity() {}

    /**
     * Accepts an unchanged signer, or a rotation when the new signer is the
     * last entry of a lineage whose earlier entries contain the installed signer.
     */
    static boolean accepts(byte[][] installed, byte[][] current, byte[][] rotationLineage) {
        // Only a single signer on each side is considered. Multiple signers, or null or empty
        // entries, are rejected.
        if (installed == null || current == null || installed.length != 1 || current.length != 1
            || installed[0] == null || current[0] == null
            || installed[0].length == 0 || current[0].length == 0) return false;
        if (Arrays.equals(installed[0], current[0])) return true;
        // The lineage must hold at least the old and the new signer and must end with the current
        // one.
        if (rotationLineage == null || rotationLineage.length < 2
            || !Arrays.equals(rotationLineage[rotationLineage.length - 1], current[0])) {
            return false;
        }
        // The last entry is skipped, so the installed signer must appear strictly before the
        // current signer.
        for (int index = 0; index < rotationLineage.length - 1; index++) {
            if (Arrays.equals(rotationLineage[index], installed[0])) return true;
        }
        return false;
    }
}

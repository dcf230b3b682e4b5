/*
 * Checks SignerContinuity.accepts, which takes the current signers, the new signers and an
 * optional lineage and decides whether an update keeps signer continuity. The byte arrays are
 * arbitrary values, compared only by content.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignerContinuityTest {
    private static final byte[] OLD = { 1, 2, 3 };
    private static final byte[] NEW = { 4, 5, 6 };
    private static final byte[] OTHER = { 7, 8, 9 };

    @Test
    public void acceptsAnUnchangedSigner() {
        // The clone shows that signers are compared by content, not by array identity.
        assertTrue(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { OLD.clone() }, null));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, null));
    }

    @Test
    public void acceptsARotationOnlyThroughALineageEndingInTheNewSigner() {
        // A changed signer passes only with a lineage that contains the old signer earlier and
        // ends with the new one. The reversed order, a lineage missing the old signer, or one with
        // only the new signer all fail.
        assertTrue(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, new byte[][] { OLD, NEW }));
        assertTrue(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, new byte[][] { OTHER, OLD, NEW }));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, new byte[][] { NEW, OLD }));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, new byte[][] { OTHER, NEW }));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { NEW }, new byte[][] { NEW }));
    }

    @Test
    public void rejectsMultipleOrEmptySigners() {
        // Each side must hold exactly one non-empty signer. An empty key, a null array or a null
        // entry is refused rather than throwing.
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD, NEW }, new byte[][] { OLD }, null));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { OLD, NEW }, null));
        assertFalse(SignerContinuity.accepts(new byte[][] { new byte[0] }, new byte[][] { new byte[0] }, null));
        assertFalse(SignerContinuity.accepts(null, new byte[][] { OLD }, null));
        assertFalse(SignerContinuity.accepts(new byte[][] { OLD }, new byte[][] { null }, null));
    }
}

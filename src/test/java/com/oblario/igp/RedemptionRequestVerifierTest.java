/*
 * Tests a RedemptionRequestVerifier made with the nonce -1234567. verifyNonce must accept item
 * JSON only when its Nonce field holds that same number, and verifySignature must refuse
 * signatures that were not made over the data.
 */
package com.oblario.igp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 16: the checks on a redemption's item data
@RunWith(RobolectricTestRunner.class)
public class RedemptionRequestVerifierTest {
	private final RedemptionRequestVerifier verifier = new RedemptionRequestVerifier(-1234567);

	@Test
	public void nonceMustBeItsOwn() {
		assertTrue(verifier.verifyNonce("{\"Item\":\"sword\",\"Nonce\":-1234567}"));
		// A different number, a missing Nonce field and text that is not JSON must all give false
		// rather than an exception.
		assertFalse(verifier.verifyNonce("{\"Item\":\"sword\",\"Nonce\":7654321}"));
		assertFalse(verifier.verifyNonce("{\"Item\":\"sword\"}"));
		assertFalse(verifier.verifyNonce("not json"));
	}

	@Test
	public void missingOrWrongSignatureIsRefused() {
		String data = "{\"Item\":\"sword\",\"Nonce\":-1234567}";
		// A null signature is refused outright instead of throwing.
		assertFalse(verifier.verifySignature(data, null));
		assertFalse(verifier.verifySignature(data, Base64.encodeToString(new byte[128], Base64.NO_WRAP)));
	}
}

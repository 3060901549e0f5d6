/*
 * Checks data returned by the purchase service. verifyNonce parses item data as a JSON object and
 * compares its Nonce field with the nonce given at construction. verifySignature checks a Base64
 * signature over the ASCII bytes of the transaction data against an embedded RSA public key. Both
 * methods log the checked failures they catch and return false.
 */
package com.oblario.igp;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier {
	private static final String TAG = "RedemptionRequestVerifier";

	/**
	 * Base64 text of an X.509-encoded RSA public key. It is decoded again on every verifySignature
	 * call.
	 */
	private String EC2_PUBLIC_KEY_DATA =  // public key suite
		"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGToCHmgUk1f2nW8zuzE78DdKiczUY" +
		"1OP1iC0PLyKAcNF53OFGtzI4UyxnUdlGFbbIRzafnCO0OLHuwkeE2KSQcZ4B3L5ttUqX" +
		"3SgsTCSviIUUTZ97Zr+qHsAx1uDPNboRL7xEa6TB6e1MuXBD22NfiFfyuCdJw58VHNFw" +
		"FblhbwIDAQAB";

	private int _nonce;

	public RedemptionRequestVerifier(int nonce) {
		_nonce = nonce;
	}

	public int getNonce() {
		return _nonce;
	}

	/**
	 * Returns false if itemData is not a JSON object, has no Nonce, or its Nonce cannot be read as
	 * an int. For example, item data with Nonce 42 passes only for a verifier built with 42.
	 */
	public boolean verifyNonce(String itemData) {
		boolean isValid = false;

		JSONObject itemDataObject = safeParseJson(itemData);

		if ( itemDataObject != null ) {
			try {
				isValid = itemDataObject.getInt("Nonce") == _nonce;
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse JSON: " + itemData);
			}
		}

		return isValid;
	}

	/**
	 * A null signature returns false without loading the key. Otherwise the key is rebuilt, a
	 * SHA1withRSA verifier is fed the ASCII bytes of transactionData, and the decoded signature
	 * decides the result.
	 */
	public boolean verifySignature(String transactionData, String signature) {
		boolean isValid = false;

		if ( signature != null ) {
			try {
				byte[] keySuite = Base64.decode(EC2_PUBLIC_KEY_DATA, Base64.DEFAULT);
			    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keySuite));

				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey);
				sig.update(transactionData.getBytes("ASCII"));

				isValid = sig.verify(Base64.decode(signature, Base64.DEFAULT));
			} catch ( InvalidKeyException e ) {
				Log.e(TAG, "Invalid key: " + e);
			} catch ( NoSuchAlgorithmException e ) {
				Log.e(TAG, "No such algorithm");
			} catch ( InvalidKeySpecException e ) {
				Log.e(TAG, "Invalid key spec: " + e);
			} catch ( SignatureException e ) {
				Log.e(TAG, "Signature failure: " + e);
			} catch ( UnsupportedEncodingException e ) {
				Log.e(TAG, "Unsupported encoding: " + e);
			}
		}

		return isValid;
	}

	/**
	 * Returns null unless the first JSON value in data is an object, so an array, a string or
	 * malformed text all give null. Anything after that first value is ignored.
	 */
	private static JSONObject safeParseJson(String data) {
		JSONObject jsonObject = null;

		try {
			JSONTokener tokenizer = new JSONTokener(data);
			Object redemptionObject = tokenizer.nextValue();

			if ( redemptionObject instanceof JSONObject ) {
				jsonObject = (JSONObject)redemptionObject;
			} else {
				Log.e(TAG, "Failed to parse JSON: " + data);
			}
		} catch ( JSONException e ) {
			Log.e(TAG, "Failed to parse JSON: " + data);
		}

		return jsonObject;
	}

}

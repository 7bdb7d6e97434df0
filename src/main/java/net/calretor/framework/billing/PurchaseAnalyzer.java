/*
 * Checks an RSA SHA1 signature over purchase JSON and, when it verifies, turns each entry of its
 * "orders" array into a PurchaseItem. A static set of random nonces limits replay: getNewNonce
 * issues one, and analyze accepts signed data only if its "nonce" field is in the set. A fully
 * parsed result removes that nonce, so the same data is refused on a second pass. Verification
 * always runs before parsing, and every instance shares the set and the random source.
 */
package net.calretor.framework.billing;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseAnalyzer {

	/**
	 * Static but reassigned by each constructor call, so creating another analyzer drops every
	 * nonce issued before it.
	 */
	private static HashSet<Long> _nonceSet = null;
	private static SecureRandom _random = null;

	public PurchaseAnalyzer() {
		_nonceSet = new HashSet<Long>();
		_random = new SecureRandom();
	}

	/**
	 * Returns null when the signature fails, the nonce is unknown or the JSON cannot be read. A
	 * public key that will not decode instead throws RuntimeException out of this call.
	 */
	public ArrayList<PurchaseItem> analyze(String purchaseData, String signature) {

		LogWriter.debug(Thread.currentThread(), "analyze start");

		ArrayList<PurchaseItem> purchaseItemList = null;

		if (!isValidPurcahse(purchaseData, signature)) {
			return null;
		}
		purchaseItemList = analyzeSined(purchaseData);

		LogWriter.debug(Thread.currentThread(), "analyze end");
		return purchaseItemList;
	}

	// reads the orders of signed data whose nonce was issued by this class
	private ArrayList<PurchaseItem> analyzeSined(String sined) {
		ArrayList<PurchaseItem> purchaseItemList = null;
		try {

			JSONObject rootJson = new JSONObject(sined);
			// optLong yields 0 when "nonce" is absent, so such data passes only if 0 was issued.
			long nonce = rootJson.optLong("nonce");
			if (_nonceSet.contains(nonce) == false) {
				LogWriter.error(Thread.currentThread(), "nosuch nonce:" + nonce);
				return null;
			}
			JSONArray arrayOrders = rootJson.optJSONArray("orders");

			purchaseItemList = new ArrayList<PurchaseItem>();
			for (int i = 0; i < arrayOrders.length(); i++) {
				JSONObject orderJson = arrayOrders.getJSONObject(i);

				PurchaseItem purchaseItem = new PurchaseItem();
				purchaseItem.setNotifyId(orderJson.optString("notificationId", ""));
				purchaseItem.setOrderId(orderJson.optString("orderId", ""));
				purchaseItem.setProductId(orderJson.optString("productId", ""));
				purchaseItem.setPackageName(orderJson.optString("packageName", ""));
				// getLong and getInt throw JSONException on a missing or non-numeric field. That
				// ends the whole parse with null and leaves the nonce in the set.
				purchaseItem.setPurchaseTime(orderJson.getLong("purchaseTime"));

				purchaseItem.setPurchaseState(orderJson.getInt("purchaseState"));

				purchaseItem.setOption(orderJson.optString("developerPayload", ""));

				LogWriter.debug(Thread.currentThread(), "order_orderId:" + purchaseItem.getOrderId());
				LogWriter.debug(Thread.currentThread(), "order_notifiId:" + purchaseItem.getNotifyId());
				LogWriter.debug(Thread.currentThread(), "order_productId:" + purchaseItem.getProductId());
				LogWriter.debug(Thread.currentThread(), "order_packagename:" + purchaseItem.getPackageName());
				LogWriter.debug(Thread.currentThread(), "order_time:" + purchaseItem.getPurchaseTime());
				LogWriter.debug(Thread.currentThread(), "order_state:" + purchaseItem.getPurchaseState());
				LogWriter.debug(Thread.currentThread(), "order_option:" + purchaseItem.getOption());

				purchaseItemList.add(purchaseItem);
			}
			// The nonce is removed only after every order has parsed, so a retry after a failed
			// parse can still use it.
			removeNonce(nonce);
		} catch (JSONException e) {
			purchaseItemList = null;
		}
		return purchaseItemList;
	}

	// checking signature
	private boolean isValidPurcahse(String json, String sigValue) {
		try {
			LogWriter.debug(Thread.currentThread(), "json:" + json);
			LogWriter.debug(Thread.currentThread(), "sigValue:" + sigValue);
			PublicKey publicKey = getPublicKey();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			// The data is hashed as bytes in the platform default charset, so they must match the
			// bytes that were signed.
			signature.update(json.getBytes());			
			if (!signature.verify(Base64.decode(sigValue))) {
				LogWriter.debug(Thread.currentThread(), "isValidPurcahse:error");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			LogWriter.error(e);
		} catch (InvalidKeyException e) {
			LogWriter.error(e);
		} catch (SignatureException e) {
			LogWriter.error(e);
		} catch (IOException e) {
			LogWriter.error(e);
		}
		// Reached only after a caught exception, so a malformed signature or a missing algorithm
		// counts as not valid.
		return false;
	}

	// RSA Public Key
	private PublicKey getPublicKey() {
		try {
		String plainKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		byte[] decPubKey = Base64.decode(plainKey);

		KeyFactory keyFactory;

		PublicKey pubKey = null;
		
	
			keyFactory = KeyFactory.getInstance("RSA");

			// The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
			// Checked failures are rethrown unchecked.
			pubKey = (PublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decPubKey));
			return pubKey;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// manage nonce
	public long getNewNonce() {
		// A repeated value from nextLong leaves the set unchanged, so both holders share one entry
		// and the first accepted use removes it.
		long newNonce = _random.nextLong();
		_nonceSet.add(newNonce);
		return newNonce;
	}

	public void removeNonce(long nonce) {
		_nonceSet.remove(nonce);
	}

}

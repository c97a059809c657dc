// Stand-in for the OUYA ODK (tv.ouya.console.api): the encryption between the game and the store.
// A sealed message holds "key" (a one-time AES key, RSA-encrypted), "iv" and "blob" (the JSON,
// AES-encrypted with that key), each Base64. The store seals its replies with its private key, so
// the game opens them with the public key; the game seals purchase requests with the public key.
package tv.ouya.console.api;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
	// Gives the uuid of the purchase request that the store answers.
	public String decryptPurchaseResponse(JSONObject response, PublicKey publicKey)
			throws GeneralSecurityException, IOException, JSONException
	{
		return open(publicKey, response.getString("key"), response.getString("iv"),
				response.getString("blob")).getString("uuid");
	}

	public List<Receipt> decryptReceiptResponse(JSONObject response, PublicKey publicKey)
			throws GeneralSecurityException, IOException, JSONException
	{
		JSONArray items = open(publicKey, response.getString("key"), response.getString("iv"),
				response.getString("blob")).getJSONArray("receipts");
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (int i = 0; i < items.length(); ++i)
		{
			JSONObject item = items.getJSONObject(i);
			receipts.add(new Receipt(item.getString("identifier"), item.getString("formattedPrice")));
		}
		return receipts;
	}

	static JSONObject open(Key rsaKey, String encryptedKey, String iv, String blob)
			throws GeneralSecurityException, IOException, JSONException
	{
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, rsaKey);
		SecretKeySpec key = new SecretKeySpec(rsa.doFinal(Base64.decode(encryptedKey, Base64.NO_WRAP)), "AES");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
		return new JSONObject(new String(aes.doFinal(Base64.decode(blob, Base64.NO_WRAP)), "UTF-8"));
	}

	static JSONObject seal(Key rsaKey, JSONObject message) throws GeneralSecurityException, JSONException
	{
		SecureRandom random = new SecureRandom();
		byte[] keyBytes = new byte[16];
		byte[] iv = new byte[16];
		random.nextBytes(keyBytes);
		random.nextBytes(iv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		JSONObject sealed = new JSONObject();
		sealed.put("key", Base64.encodeToString(rsa.doFinal(keyBytes), Base64.NO_WRAP));
		sealed.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
		sealed.put("blob", Base64.encodeToString(
				aes.doFinal(message.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
		return sealed;
	}
}

/*
 * Encrypts a payment-result string with DES under a caller-given key, Base64-encodes the
 * ciphertext without line breaks and POSTs it as the whole request body. The work runs on a new
 * thread, so report returns at once and the caller never receives the outcome; the HTTP status and
 * response body are only logged.
 */
package com.zm.charge;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 把支付结果用DES加密后上报到服务器。
 */
public class ChargeReport {

	/**
	 * DESKeySpec reads the first 8 bytes of the key, so desKey must give at least 8 bytes in
	 * UTF-8. A shorter key, a null argument or a network error throws inside the thread, is only
	 * printed, and no report is sent.
	 */
	public static void report(final String url, final String unsign, final String desKey) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The bare "DES" name leaves mode and padding to the provider's defaults. The
					// test decrypts under the same name, so both sides must resolve it alike.
					Cipher cipher = Cipher.getInstance("DES");
					cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
							.generateSecret(new DESKeySpec(desKey.getBytes("UTF-8"))));
					String content = Base64.encodeToString(cipher.doFinal(unsign.getBytes("UTF-8")), Base64.NO_WRAP);

					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpReq = new HttpPost(url);
					httpReq.setEntity(new StringEntity(content, HTTP.UTF_8));
					HttpResponse httpResp = httpClient.execute(httpReq);
					Log.i("charge", "report " + url + " code:" + httpResp.getStatusLine().getStatusCode()
							+ " result:" + EntityUtils.toString(httpResp.getEntity()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

/*
 * Drives CTCCSmsCharge.pay against the EgamePay class on the test classpath, whose static paid
 * flag decides the answer. It checks the handler's answer, the toast and the encrypted report. The
 * answer is asserted right after pay with no looper pumped, so it has to arrive synchronously. The
 * @After reset is needed because the flag is static and would otherwise carry into the next test.
 */
package com.zm.charge.ctccsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.egame.terminal.paysdk.EgamePay;

import com.zm.charge.ChargeHarness;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CTCCSmsChargeTest extends ChargeHarness {

	@After
	public void unpaid() {
		EgamePay.setPaidForTest(false);
	}

	@Test
	public void unpaidAnswersFailedWithToast() {
		CTCCSmsCharge.getInstance(activity).pay(200, "TOOL1", "o-1", "", handler);
		assertEquals("[-1 支付失败]", results.toString());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyPayCodeIsAParameterError() {
		// Only the prefix is checked, so the message may carry further detail after it.
		CTCCSmsCharge.getInstance(activity).pay(200, "", "o-1", "", handler);
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).startsWith("-1 支付参数错误"));
	}

	@Test
	public void paidAnswersSuccessAndReportsEncrypted() throws Exception {
		EgamePay.setPaidForTest(true);
		CTCCSmsCharge charge = CTCCSmsCharge.getInstance(activity);
		charge.setReportParam("9001", "u-1", "12345678", "c1");
		charge.pay(200, "TOOL1", "o-1", "", handler);
		assertEquals("[0 支付成功]", results.toString());

		// The report goes out on ChargeReport's background thread, so the test waits up to 10 s
		// for it to reach the server.
		String[] request = server.next();
		assertEquals("POST /imorder/paycallback?type=CTCC&appid=9001", request[0]);
		// Decrypts under the key passed to setReportParam. java.util.Base64's basic decoder reads
		// Android's NO_WRAP output, since both use the standard alphabet without line breaks.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("12345678".getBytes("UTF-8"))));
		// The whole plaintext is compared, so field order and names must match exactly. The empty
		// ext argument appears as "ext=", and price 200 appears as money=200.
		assertEquals("appid=9001&type=CTCC&ext=&orderid=o-1&uid=u-1&paycod=TOOL1&money=200&channel=c1",
				new String(cipher.doFinal(Base64.getDecoder().decode(request[1])), "UTF-8"));
	}
}

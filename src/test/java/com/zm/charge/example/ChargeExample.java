/*
 * A manual driver, run as a test, that reads price, paycode, order and uid from system properties
 * and pays once. With -Dcharge=mm it pays through MMCharge; any other value, or none, pays through
 * CTCCSmsCharge, which also reads appid, deskey and channel. It then pumps the main looper until
 * the handler answers and prints the answer and the latest toast, or null for either if none came.
 */
package com.zm.charge.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zm.charge.ExtendCharge;
import com.zm.charge.ctccsms.CTCCSmsCharge;
import com.zm.charge.mm.MMCharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part: pays through one charge as a game would and prints the handler's answer (README).
 * mvn -q test-compile exec:java -Dcharge=ctcc|mm -Dprice=.. -Dpaycode=.. -Dorder=.. -Duid=.. [-Dappid=.. -Ddeskey=.. -Dchannel=..]
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeExample {
	private String mResult = null;

	@Test
	public void pay() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExtendCharge.ExtendChargeHandler handler = new ExtendCharge.ExtendChargeHandler() {
			public void result(int code, String msg) {
				mResult = code + " " + msg;
			}
		};
		// A missing price becomes 0, and a non-numeric one throws NumberFormatException before
		// anything is paid.
		int price = Integer.parseInt(System.getProperty("price", "0"));
		String paycode = System.getProperty("paycode", "");
		String order = System.getProperty("order", "");
		String uid = System.getProperty("uid", "");
		boolean mm = "mm".equals(System.getProperty("charge"));
		if (mm) {
			// MM takes uid as an int, so running with -Dcharge=mm and no -Duid parses "" and
			// throws.
			MMCharge.getInstance(activity).pay(Integer.parseInt(uid), price, paycode, order, handler);
		} else {
			CTCCSmsCharge charge = CTCCSmsCharge.getInstance(activity);
			charge.setReportParam(System.getProperty("appid", ""), uid, System.getProperty("deskey", ""),
					System.getProperty("channel", ""));
			charge.pay(price, paycode, order, "", handler);
		}
		// Up to 3000 rounds of 10 ms, about 30 s. Each idle runs the tasks posted to the main
		// looper, and each sleep gives background threads time to post.
		for (int i = 0; i < 3000 && mResult == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle runs anything queued after the answer, such as a toast, before printing.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("result: " + mResult);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (mm)
			MMCharge.getInstance(activity).StopPayTask();
	}
}

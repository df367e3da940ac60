/*
 * Tests MMCharge against the Purchase class on the test classpath, which delivers init and billing
 * results by posting to the main looper, so each test pumps the looper through awaitResult. Before
 * each test the static singleton is cleared and the mm_appid and mm_appkey properties removed, so
 * getInstance builds a new charge with no app info left over. After each test the pay task is
 * stopped and the static paid flag reset.
 */
package com.zm.charge.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zm.charge.ChargeHarness;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMChargeTest extends ChargeHarness {

	@Before
	public void newCharge() {
		MMCharge.mMMCharge = null;
		System.clearProperty("mm_appid");
		System.clearProperty("mm_appkey");
	}

	@After
	public void stop() {
		// Every test calls getInstance, so mMMCharge is set by this point.
		MMCharge.mMMCharge.StopPayTask();
		Purchase.setPaidForTest(false);
	}

	/** Runs the main looper until the handler has answered. */
	private String awaitResult() throws InterruptedException {
		// The same 30 s bound as ChargeExample. Asserting a size of exactly 1 also fails if the
		// handler answered twice.
		for (int i = 0; i < 3000 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void initWithoutAppInfoFails() throws Exception {
		// With no app id or key set, init fails, and pay answers "-1 init failed" instead of
		// ordering.
		MMCharge.getInstance(activity).pay(7, 600, "30000800", "o-2", handler);
		assertEquals("-1 init failed", awaitResult());
		assertEquals("初始化结果：" + Purchase.getReason(Purchase.NO_APP_INFO), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidAnswersTheReason() throws Exception {
		// Setting these properties is enough for init to succeed, so MMCharge takes its app id and
		// key from them here.
		System.setProperty("mm_appid", "300008");
		System.setProperty("mm_appkey", "K1");
		MMCharge.getInstance(activity).pay(7, 600, "30000800", "o-2", handler);
		assertEquals("-1 " + Purchase.getReason(Purchase.NOT_PAID), awaitResult());
		assertEquals(Purchase.getReason(Purchase.NOT_PAID), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidAnswersOrderAndReports() throws Exception {
		Purchase.setPaidForTest(true);
		MMCharge charge = MMCharge.getInstance(activity);
		// CheckAppInfo passes the id straight on. The "300008-" order id proves it reached
		// Purchase, which builds OrderId as appid-counter.
		charge.CheckAppInfo("300008", "K1");
		charge.pay(7, 600, "30000800", "o-2", handler);
		String result = awaitResult();
		// The counter is static and is not reset between tests, so the order might be 300008-1 or
		// higher; only the prefix is checked.
		assertTrue(result, result.startsWith("0 ") && result.contains("OrderID ： 300008-"));

		String[] request = server.next();
		assertEquals("POST /imorder/sdkcb", request[0]);
		// Unlike the CTCC report, this body arrives as readable text. The order argument "o-2"
		// travels as ext and the SDK's OrderId travels as orderid.
		assertTrue(request[1], request[1].startsWith("type=MMarket&uid=7&ext=o-2&orderid=300008-"));
		assertTrue(request[1], request[1].contains("&paycode=30000800&"));
	}

	@Test
	public void sameMoneyAndOrderIsQueuedOnce() {
		MMCharge charge = MMCharge.getInstance(activity);
		// A repeat with the same money 600 and order "o-3" gives null. A task that differs only by
		// money, 800, is queued again, so money is part of what makes a task new.
		assertNotNull(charge.AddPayTask(600, 1, "30000800", "o-3"));
		assertNull(charge.AddPayTask(600, 1, "30000800", "o-3"));
		assertNotNull(charge.AddPayTask(800, 1, "30000800", "o-3"));
	}
}

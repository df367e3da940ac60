/*
 * Gives each test a new Robolectric Activity, a report server that the JUnit rule starts and stops
 * around every test, and a handler that records each answer as "code msg". Tests can then compare
 * results.toString() with a string such as "[0 支付成功]".
 */
package com.zm.charge;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.robolectric.Robolectric;

/** What both charges' tests share: the report server, the game's Activity and the handler's answers. */
public abstract class ChargeHarness {
	/**
	 * JUnit only applies rules held in public fields.
	 */
	@Rule
	public ReportServerRule server = new ReportServerRule();

	protected final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	protected final List<String> results = new ArrayList<String>();
	protected final ExtendCharge.ExtendChargeHandler handler = new ExtendCharge.ExtendChargeHandler() {
		public void result(int code, String msg) {
			results.add(code + " " + msg);
		}
	};
}

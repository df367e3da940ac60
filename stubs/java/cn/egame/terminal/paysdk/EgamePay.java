// Stand-in for the China Telecom Egame billing SDK, which can't be had here: no SMS is sent and every
// payment answers unpaid (payFailed), unless a test's own call to setPaidForTest(true) makes it answer paid.
package cn.egame.terminal.paysdk;

import android.content.Context;

public class EgamePay {
	public static final int NOT_PAID = -100;
	private static boolean sPaid = false;

	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public static void pay(Context context, String payAlias, EgamePayListener listener) {
		if (sPaid)
			listener.paySuccess(payAlias);
		else
			listener.payFailed(payAlias, NOT_PAID);
	}
}

// Stand-in for the China Mobile MM billing SDK, which can't be had here. Its codes and texts are its own.
// init succeeds (1010000) when app id and key are set; every order answers unpaid, unless a test's own
// call to setPaidForTest(true) makes it answer paid with this order's OrderId, Paycode and TradeID.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;

public class Purchase {
	public static final String INIT_OK = "1010000";
	public static final String NO_APP_INFO = "1019901";
	public static final String PAID = "1030000";
	public static final String NOT_PAID = "1039901";

	private static Purchase sInstance = null;
	private static boolean sPaid = false;
	private static int sOrders = 0;
	private String mAppid = "";
	private String mAppKey = "";

	public static Purchase getInstance() {
		if (sInstance == null)
			sInstance = new Purchase();
		return sInstance;
	}

	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public static String getReason(String code) {
		if (INIT_OK.equals(code))
			return "stand-in SDK: init done";
		if (NO_APP_INFO.equals(code))
			return "stand-in SDK: app id or key missing";
		if (PAID.equals(code))
			return "stand-in SDK: paid";
		return "stand-in SDK: not paid (" + code + ")";
	}

	public void setAppInfo(String appid, String appkey) {
		mAppid = appid;
		mAppKey = appkey;
	}

	public void init(Context context, final OnPurchaseListener listener) {
		final String code = TextUtils.isEmpty(mAppid) || TextUtils.isEmpty(mAppKey) ? NO_APP_INFO : INIT_OK;
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	public void order(Context context, String paycode, int count, String extra, boolean multi,
			final OnPurchaseListener listener) {
		final HashMap<String, Object> info = sPaid ? new HashMap<String, Object>() : null;
		if (info != null) {
			sOrders++;
			info.put("OrderId", mAppid + "-" + sOrders);
			info.put("Paycode", paycode);
			info.put("TradeID", extra + "-" + count);
		}
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBillingFinish(info != null ? PAID : NOT_PAID, info);
			}
		});
	}
}

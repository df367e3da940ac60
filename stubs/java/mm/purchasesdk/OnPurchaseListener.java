// Stand-in for the China Mobile MM billing SDK's listener, which can't be had here.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onInitFinish(String code);

	void onBillingFinish(String code, HashMap<String, Object> orderInfo);
}

/*
 * Declares what every payment channel offers: setup, teardown, a notify URL and two pay forms,
 * both answering through the same handler.
 */
package com.zm.charge;

import android.content.Context;
import android.os.Bundle;

/**
 * 第三方支付渠道接口，游戏引擎通过它调用各渠道。
 */
public interface ICharge3rd {

	void initSDK(Context context);

	void deInit(Context context);

	void setNotifyUrl(String Url);

	void pay(Bundle bundle, ExtendCharge.ExtendChargeHandler handler);

	void pay(int price, String payCode, String orderID, String ext, ExtendCharge.ExtendChargeHandler handler);
}

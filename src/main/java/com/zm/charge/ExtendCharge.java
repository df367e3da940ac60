/*
 * Holds only the callback type through which a charge answers the game.
 */
package com.zm.charge;

public class ExtendCharge {

	/**
	 * 支付结果回调：0 成功，-1 失败，-2 取消。
	 */
	public interface ExtendChargeHandler {
		void result(int code, String msg);
	}
}

/*
 * Runs on the Context's main looper and forwards each message it gets to MMCharge's notify
 * handler. A message is dropped while that handler is null.
 */
package com.zm.charge.mm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 接收计费SDK的消息（10000：初始化结果），转交给MMCharge处理。
 */
public class IAPHandler extends Handler {
	private MMCharge mMMCharge = null;

	public IAPHandler(Context context, MMCharge charge) {
		super(context.getMainLooper());
		mMMCharge = charge;
	}

	@Override
	public void handleMessage(Message msg) {
		Handler notify = mMMCharge.GetNotifyHandler();
		// A copy is sent because the looper recycles the original once handleMessage returns, and
		// re-sending a message that is still in use throws.
		if (notify != null)
			notify.sendMessage(Message.obtain(msg));
	}
}

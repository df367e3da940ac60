/*
 * Receives MM purchase SDK callbacks and turns them into Android Messages. When init finishes, it
 * sends a message with what 10000 through IAPHandler, holding the reason text and the numeric
 * status code. When billing finishes, it builds a message with what 10001 whose obj is a readable
 * result and whose Bundle holds succcode and the order fields, then hands that message straight to
 * the MMCharge given through setMMCharge. The other callbacks do nothing.
 */
package com.zm.charge.mm;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * 购买状态返回监听，初始化，退订，计费。
 */
public class IAPListener implements OnPurchaseListener {
	private final String TAG = "aee";
	private Context mCtx = null;
	private IAPHandler mIapHandler = null;
	private MMCharge mMMCharge = null;
	
	public IAPListener(Context context,IAPHandler iapHandler) {
		super();
		mCtx = context;
		mIapHandler = iapHandler;
	}


	/**
	 * 计费完成后通知应用，结果交给MMCharge处理。
	 * 
	 * @param code
	 *            计费状态码
	 * @param orderInfo
	 *            计费成功时的订单信息，可能为null
	 */
	public void onBillingFinish(String code, HashMap<String, Object> orderInfo) {
		Log.d(TAG, "billing finish, status code = " + code);
		
		String msg = "订购结果：订购成功";
		// The message is obtained from the handler but never sent through it; it only reaches
		// MMCharge. Unlike onInitFinish, this method does not check mIapHandler for null.
		Message msgFinish = mIapHandler.obtainMessage(10001);

		Log.d(TAG,"onBillingFinish arg0 = " + msgFinish.arg1 + ",  msg.obj" +msgFinish.obj);
		
		String orderid = null;
		String paycode = null;
		String leftday = null;
		String tradeID = null;
		String orderType = null;
		Bundle retbundle = new Bundle();

		// Only these three status codes count as success; any other code takes the failure branch.
		if ("1030000".equalsIgnoreCase(code)
				|| "1020000".equalsIgnoreCase(code)
				|| "1090003".equalsIgnoreCase(code)) {
			// 软件计费已经成功
			if (orderInfo != null) {
				leftday = (String) orderInfo.get("LeftDay");
				// Each field is added to the text only when it is not blank; for example, LeftDay
				// "30" appends ",剩余时间 ： 30".
				if (leftday != null && leftday.trim().length() != 0) {
					msg += ",剩余时间 ： " + leftday;
				}
				orderid = (String) orderInfo.get("OrderId");
				if (orderid != null && orderid.trim().length() != 0) {
					msg += ",OrderID ： " + orderid;
				}
				paycode = (String) orderInfo.get("Paycode");
				if (paycode != null && paycode.trim().length() != 0) {
					msg += ",Paycode:" + paycode;
				}

				tradeID = (String) orderInfo.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0) {
					msg += ",tradeID:" + tradeID;
				}

				orderType = (String) orderInfo.get("OrderType");
				if (orderType != null && orderType.trim().length() != 0) {
					msg += "," + "ORDERTYPE" + ":" + orderType;
				}
				
			}
			// The Bundle keys are lowercase, unlike the SDK's map keys (OrderId becomes orderid,
			// TradeID becomes tradeid).
			retbundle.putInt("succcode", 1);
			retbundle.putString("orderid", orderid);
			retbundle.putString("leftday",leftday);
			retbundle.putString("paycode",paycode);
			retbundle.putString("tradeid",tradeID);
			retbundle.putString("ordertype", orderType);
			
			
		}
		else {
			// 软件计费不成功
			msg = "订购结果：" + Purchase.getReason(code);
			retbundle.putInt("succcode", 0);
			// msg ends up as the bare reason text, which replaces the prefixed line just above it.
			msg = Purchase.getReason(code);
			
		}
		System.out.println(msg);
		
		if(msgFinish!=null){
			msgFinish.obj = msg;
			msgFinish.setData(retbundle);
			// If setMMCharge was never called, the billing result is dropped.
			if(mMMCharge != null)
				mMMCharge.onPayFinishResp(msgFinish);
		}
	}

	public void onUnsubscribeFinish(String code) {
	}

	/**
	 * 游戏初始化完成时调用该接口。
	 * 
	 * @param code
	 *            初始化状态码
	 */
	public void onInitFinish(String code) {
		if(mIapHandler != null)
		{
			
			Log.d(TAG, "Init finish, status code = " + code);
			Message msg = mIapHandler.obtainMessage(10000);
				String result = "初始化结果：" + Purchase.getReason(code);
				msg.obj = result;
				// The status code is parsed as an integer for arg1, so a code that is not numeric
				// throws NumberFormatException before the message is sent.
				msg.arg1 = Integer.valueOf(code);
				msg.sendToTarget();
		}
	}

	public void onQueryFinish(String code, HashMap<String, Object> orderInfo) {
	}
	
	public void onAfterApply() {

	}
	
	public void onAfterDownload() {

	}

	public void onBeforeApply() {

	}
	
	public void onBeforeDownload() {

	}

	/**
	 * Must be set before billing finishes, because onBillingFinish delivers results only to this
	 * MMCharge.
	 */
	public void setMMCharge(MMCharge charge)
	{
		mMMCharge = charge;
	}
	
	public MMCharge getMMCharge()
	{
		return mMMCharge;
	}
}

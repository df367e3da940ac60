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
	 * @param arg0
	 *            计费状态码
	 * @param arg1
	 *            计费成功时的订单信息，可能为null
	 */
	public void onBillingFinish(String arg0, HashMap<String, Object> arg1) {
		Log.d(TAG, "billing finish, status code = " + arg0);
		
		String msg = "订购结果：订购成功";
		Message msgFinish = mIapHandler.obtainMessage(10001);

		Log.d(TAG,"onBillingFinish arg0 = " + msgFinish.arg1 + ",  msg.obj" +msgFinish.obj);
		
		String orderid = null;
		String paycode = null;
		String leftday = null;
		String tradeID = null;
		String orderType = null;
		Bundle retbundle = new Bundle();

		if ("1030000".equalsIgnoreCase(arg0)
				|| "1020000".equalsIgnoreCase(arg0)
				|| "1090003".equalsIgnoreCase(arg0)) {
			// 软件计费已经成功
			if (arg1 != null) {
				leftday = (String) arg1.get("LeftDay");
				if (leftday != null && leftday.trim().length() != 0) {
					msg += ",剩余时间 ： " + leftday;
				}
				orderid = (String) arg1.get("OrderId");
				if (orderid != null && orderid.trim().length() != 0) {
					msg += ",OrderID ： " + orderid;
				}
				paycode = (String) arg1.get("Paycode");
				if (paycode != null && paycode.trim().length() != 0) {
					msg += ",Paycode:" + paycode;
				}

				tradeID = (String) arg1.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0) {
					msg += ",tradeID:" + tradeID;
				}

				orderType = (String) arg1.get("OrderType");
				if (orderType != null && orderType.trim().length() != 0) {
					msg += "," + "ORDERTYPE" + ":" + orderType;
				}
				
			}
			retbundle.putInt("succcode", 1);
			retbundle.putString("orderid", orderid);
			retbundle.putString("leftday",leftday);
			retbundle.putString("paycode",paycode);
			retbundle.putString("tradeid",tradeID);
			retbundle.putString("ordertype", orderType);
			
			
		}
		else {
			// 软件计费不成功
			msg = "订购结果：" + Purchase.getReason(arg0);
			retbundle.putInt("succcode", 0);
			msg = Purchase.getReason(arg0);
			
		}
		System.out.println(msg);
		
		if(msgFinish!=null){
			msgFinish.obj = msg;
			msgFinish.setData(retbundle);
			if(mMMCharge != null)
				mMMCharge.onPayFinishResp(msgFinish);
		}
	}

	public void onUnsubscribeFinish(String arg0) {
	}

	/**
	 * 游戏初始化完成时调用该接口。
	 * 
	 * @param arg0
	 *            初始化状态码
	 */
	public void onInitFinish(String arg0) {
		if(mIapHandler != null)
		{
			
			Log.d(TAG, "Init finish, status code = " + arg0);
			Message msg = mIapHandler.obtainMessage(10000);
				String result = "初始化结果：" + Purchase.getReason(arg0);
				msg.obj = result;
				msg.arg1 = Integer.valueOf(arg0);
				msg.sendToTarget();
		}
	}

	public void onQueryFinish(String arg0, HashMap<String, Object> arg1) {
	}
	
	public void onAfterApply() {

	}
	
	public void onAfterDownload() {

	}

	public void onBeforeApply() {

	}
	
	public void onBeforeDownload() {

	}

	public void setMMCharge(MMCharge charge)
	{
		mMMCharge = charge;
	}
	
	public MMCharge getMMCharge()
	{
		return mMMCharge;
	}
}

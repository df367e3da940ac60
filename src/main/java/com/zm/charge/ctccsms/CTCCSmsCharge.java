/*
 * Starts a carrier SMS payment through EgamePay for a pay code and passes the outcome to an
 * ExtendChargeHandler; successful payments are also reported to a server through ChargeReport. One
 * shared instance holds the context, the current order's fields and the report parameters. Call
 * setReportParam before pay so that the success report carries the app id, key and channel. pay
 * stores the order in fields that the SDK callbacks read later, so a second pay made before the
 * first finishes replaces the handler and order data that the earlier callback will use.
 */
package com.zm.charge.ctccsms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.zm.charge.ChargeReport;
import com.zm.charge.ExtendCharge;
import com.zm.charge.ICharge3rd;

public class CTCCSmsCharge implements ICharge3rd {

	private static CTCCSmsCharge mInstance = null;
	private Context mCtx = null;
	private ExtendCharge.ExtendChargeHandler mPayHandler = null;
	
	private String mReportUrl = "http://order.example:8989/imorder/paycallback";
	private String mIMAppID = "";
	private String mPaycode = "";
	
	private String mOrderID = "";
	private String mUID = "";
	private String mDesKey = "";
	private String mMoney = "";
	private String mChannel = "";
	
	protected CTCCSmsCharge(Context ctx) {
		this.mCtx = ctx;
		// The UID starts as the device subscriber ID, and setReportParam may replace it.
		mUID = getImsi(ctx);
	}

	/**
	 * The first call creates the instance. Every call, including the first, then swaps in the
	 * given context, so the callbacks use the most recently passed context.
	 */
	public static CTCCSmsCharge getInstance(Context ctx) {
		if (mInstance == null) mInstance = new CTCCSmsCharge(ctx);
		if (mInstance != null) {
			mInstance.setContext(ctx);
		}
		return mInstance;
	}
	
	public void setContext(Context ctx) {
		this.mCtx = ctx;
	}
	
	@Override
	public void initSDK(Context context) {
	}

	@Override
	public void deInit(Context context) {
	}

	@Override
	public void setNotifyUrl(String Url) {
	}

	@Override
	public void pay(Bundle bundle, ExtendCharge.ExtendChargeHandler handler) {
	}

	@Override
	public void pay(int price, String payCode, String orderID, String ext, final ExtendCharge.ExtendChargeHandler handler) {
		// These fields are stored before the arguments are checked, so even a rejected request
		// overwrites the previous order. Result codes are -1 for bad arguments or a failed
		// payment, 0 for success and -2 for a cancel.
		mPayHandler = handler;
		mOrderID = orderID;
		mPaycode = payCode;
		mMoney = String.valueOf(price);
		if (mCtx == null || TextUtils.isEmpty(payCode)) {
			String retmsg = "支付参数错误  paycode:" + payCode + " context:" + mCtx;
			if (handler!=null)
				handler.result(-1, retmsg);
			return;
		}

		((Activity)mCtx).runOnUiThread(new Runnable() {
			// The alias is captured when the Runnable is built, but the callbacks read mPayHandler
			// and the order fields only when they fire.
			String payAlias = mPaycode;
			@Override
			public void run() {
				EgamePay.pay(mCtx, payAlias, new EgamePayListener() {
					@Override
					public void paySuccess(String payCode) {
						// The report runs before the handler is notified, and it runs even when no
						// handler was given.
						report2zm();
						if (mPayHandler!=null) {
							mPayHandler.result(0, "支付成功");
							Toast.makeText(mCtx, "支付成功", Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void payFailed(String payCode, int errorInt) {
						if (mPayHandler!=null) {
							mPayHandler.result(-1, "支付失败");
							Toast.makeText(mCtx, "支付失败", Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void payCancel(String s) {
						if (mPayHandler!=null) {
							mPayHandler.result(-2, "支付被取消");
							Toast.makeText(mCtx, "支付被取消", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		
	}
	/**
	 * Builds a query string for ChargeReport to sign or encrypt with mDesKey. For appid a1, order
	 * o9 and price 100 it gives
	 * "appid=a1&type=CTCC&ext=&orderid=o9&uid=…&paycod=…&money=100&channel=…". The ext field is
	 * always empty.
	 */
	private void report2zm() {
		
		String url = mReportUrl + "?type=CTCC&appid=" + mIMAppID;
		String unsign = "";
		unsign = unsign + "appid=" + mIMAppID;
		unsign = unsign + "&type=CTCC&ext=";
		unsign = unsign + "&orderid=" + mOrderID;
		unsign = unsign + "&uid=" + mUID;
		unsign = unsign + "&paycod=" + mPaycode;
		unsign = unsign + "&money=" + mMoney;
		unsign = unsign + "&channel=" + mChannel;
			
		ChargeReport.report(url, unsign, mDesKey);
	}
	
	public void setReportParam(String appid, String uid, String deskey, String channel) {
		mIMAppID = appid;
		// A uid that is empty or one character long is ignored, so the subscriber ID is kept.
		if (!TextUtils.isEmpty(uid) && uid.length() > 1) {
			mUID = uid;
		}
		mDesKey = deskey;
		mChannel = channel;
	}
	
	/**
	 * Returns an empty string when there is no context, no telephony service, or the lookup
	 * throws. getSubscriberId can itself return null, and that null is stored as the UID.
	 */
	private String getImsi(Context context){
			String imsi = "";
			try {
				if (context != null && context.getSystemService(Context.TELEPHONY_SERVICE)!=null)
					imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return imsi;
	}
}

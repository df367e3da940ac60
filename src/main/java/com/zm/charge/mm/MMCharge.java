/*
 * Queues payment requests and runs them one at a time through the Purchase SDK, then reports each
 * successful charge to a server by HTTP POST. pay() calls AddPayTask, which appends to mPayList,
 * asks mHandler (bound to the main looper) to initialise the SDK, and starts this thread. run()
 * polls every 100 ms and, once init has succeeded and no order is outstanding, makes the queue
 * head mCurPayTask and posts MMSDK_MSG_DO_PAY so doPay orders it on the main thread. The queue is
 * released by onPayFinishResp or by a 120-second timeout. mMutex guards the queue, mCurPayTask and
 * the idle flag; mDialogMutex guards the progress dialog.
 */
package com.zm.charge.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zm.aee.AEEJNIBridge;
import com.zm.charge.ExtendCharge;
import com.zm.charge.ICharge3rd;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mm.purchasesdk.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class MMCharge extends Thread implements ICharge3rd
{
	/**
	 * Lazily created singleton; getInstance is the entry point because the constructor is
	 * protected.
	 */
	public static MMCharge mMMCharge = null;
	/**
	 * mInitStatus moves from NO_INIT to INIT_ING when AddPayTask requests init, and to INIT_SUCC
	 * on a successful init response; a failed response returns it to NO_INIT unless it had already
	 * succeeded.
	 */
	private final int MMSDK_SDK_STATUS_INIT_SUCC=1010000;
	private final int MMSDK_SDK_STATUS_INIT_ING=0;
	private final int MMSDK_SDK_STATUS_NO_INIT=-1;	
	/**
	 * FIFO of pending tasks whose head is the one being paid; run, OnPayResp and the timeout task
	 * touch it only under mMutex.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList<MMPayTask> mPayList = null;
	private ProgressDialog mProgressDialog = null;
	private final String mMMChargeReportUrl="http://report.example:8989/imorder/sdkcb";
	
	/**
	 * One queued order: paycode and count go to Purchase.order, extra data carries the order ID
	 * and is used for duplicate checks, and the UID is copied into the success report.
	 */
	public class MMPayTask
	{
		private String mExtraData = "";
		private String mPaycode = "";
		private int mPayCount = 1;
		private int mMoney = 0;
		private int mUid = 0;
		
		public MMPayTask(int money, int count, String paycode, String extraData)
		{
			mPaycode = paycode;
			mExtraData = extraData;
			mMoney = money;
			// A count below 1 keeps the default of 1, so a count of 0 orders one unit.
			if (count >= 1)
			{
				mPayCount = count;
			}
		}
		public String GetExtraData()
		{
			return mExtraData;
		}
		public String GetPaycode()
		{
			return mPaycode;
		}
		public int GetMoney()
		{
			return mMoney;
		}
		public int GetCount()
		{
			return mPayCount;
		}
		public void SetCount(int count)
		{
			mPayCount = count;
		}
		
		public void SetUID(int uid)
		{
			mUid = uid;
		}
		
		public int GetUID()
		{
			return mUid;
		}
	}
	
	private int mInitStatus = MMSDK_SDK_STATUS_NO_INIT;
	private boolean mStarted = false;
	/**
	 * True while no order is outstanding; run() takes the next task only when this is true.
	 */
	private boolean mPayIdle = true;
	private IAPListener mListener = null;
	private Context mCtx = null;
	private IAPHandler mIAPHandler = null;
	private Purchase mPurchase = null;
	private String mAppid = "";
	private String mAppKey = "";
	private Handler mHandler = null;
	private MMPayTask mCurPayTask = null;
	/**
	 * Task whose order timed out, kept so that a late success can still be reported with its uid
	 * and ext.
	 */
	private MMPayTask mTimeoutTask=null;
	private Object mMutex = new Object();
	private Object mDialogMutex = new Object();
	private final int MMSDK_MSG_DO_INIT = 90000;
	private final int MMSDK_MSG_DO_PAY = 90001;
	private final int REPORT_SUCC_2SERVER=90002;
	private ExtendCharge.ExtendChargeHandler mAEEHandler=null;
	private Timer mTimerOut=null;
	private String mDialogTip=null;
	private String mToastTip="";
	/**
	 * When either the ID or the key is empty, getMMConf replaces both from resources, including
	 * the one passed in. The handler runs on the main looper, so SDK init, ordering and starting
	 * reports all happen on the UI thread.
	 */
	protected MMCharge(Context ctx, String strAPPID, String strAPPKEY)
	{
		Log.i("mm", "MMCharge " + strAPPID);
		if (strAPPID != null && strAPPID.length() > 0)
		{
			mAppid = strAPPID;
		}
		if(strAPPKEY!=null&&strAPPKEY.length()>0)
		{
			mAppKey=strAPPKEY;
		}
		
		if(TextUtils.isEmpty(mAppid) || TextUtils.isEmpty(mAppKey)){
			getMMConf(ctx);
		}
		
		mCtx = ctx;
		mPayList = new ArrayList<MMPayTask>();
		mHandler = new Handler(ctx.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.i("mm", "MMCharge msg handler:" +msg.what);
				// 10000: SDK init result
				if (msg.what==10000)
				{
					OnInitResp(msg);
				} else if (msg.what == MMSDK_MSG_DO_INIT)
				{
					// arg1 is 1 when AddPayTask requests init, which also shows the wait dialog;
					// initSDK sends 0, so no dialog appears.
					Init(msg.arg1==1);
				} else if (msg.what == MMSDK_MSG_DO_PAY)
				{
					// mCurPayTask is read when the message is handled, so run() must set it before
					// posting.
					doPay(mCurPayTask);
				} else if (msg.what == REPORT_SUCC_2SERVER)
				{
					String strContent=(String)msg.obj;
					if (strContent != null && strContent.length() > 0)
					{
						reportTask task=new reportTask();
						task.execute(new String[]{strContent});
					}
				}
			}
		};
	}
	
	/**
	 * Runs the report POST on a background thread, because Android rejects network calls on the
	 * main thread.
	 */
	public class reportTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			Log.i("mm", "doInBackground:" + params[0]);
			ReportSucc2ZmServer(params[0]);
			return null;
		}
	}

	/**
	 * The first call passes empty credentials so they are loaded from resources; later calls only
	 * swap in a non-null context.
	 */
	static public MMCharge getInstance(Context ctx)
	{
		if (mMMCharge == null)
		{
			mMMCharge = new MMCharge(ctx, "", "");
		}
		mMMCharge.SetContext(ctx);
		return mMMCharge;
	}

	@Override
	public void initSDK(Context ctx)
	{
		// Requests init without a wait dialog and leaves mInitStatus unchanged, so a later
		// AddPayTask still sends its own init request while the status is NO_INIT.
		Message msg = Message.obtain();
		msg.arg1=0;
		msg.what=MMSDK_MSG_DO_INIT;
		if (mHandler != null)
		{
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void deInit(Context ctx)
	{
	}

	@Override
	public void setNotifyUrl(String Url)
	{
	}

	@Override
	public void pay(Bundle data, ExtendCharge.ExtendChargeHandler handler)
	{
	}
	/**
	 * Stores the handler that receives the result and queues one unit with orderID as extra data;
	 * a duplicate keeps the UID already set on the queued task.
	 */
	public void pay(int zmuid, int price, String payCode, String orderID,
			ExtendCharge.ExtendChargeHandler handler)
	{
		mAEEHandler=handler;
		MMPayTask payTask=AddPayTask(price,1,payCode, orderID);
		// null when the same task is already queued
		if (payTask != null)
		{
			payTask.SetUID(zmuid);
		}
	}
	@Override
	public void pay(int price, String payCode, String orderID, String expandJSON, ExtendCharge.ExtendChargeHandler handler)
	{
	}
	/**
	 * succcode 1 maps to result 0, and anything else to -1. msg.obj is treated as a String: it is
	 * shown as a toast and passed to the handler.
	 */
	public void onPayFinishResp(Message msg)
	{
		if (msg != null)
		{
			Bundle data=msg.getData();
			int ret=-1;
			if (data != null&&data.getInt("succcode")==1)
			{
				ret=0;
				// Must run before OnPayResp clears mCurPayTask, since the report takes its uid and
				// ext from that task.
				final String strContent=MakeReportContent( data);
				Log.i("mm", "charge resp: "+data+"succcode:"+data.getInt("succcode")+" reportcontent:"+strContent);
				if (strContent != null && strContent.length() > 0)
				{
					Message msgex = Message.obtain();
					msgex.what = REPORT_SUCC_2SERVER;
					msgex.obj = strContent;
					if (mHandler != null)
					{
						mHandler.sendMessage(msgex);
					}
				}
			}
			// Pops the head, cancels the timeout and marks the queue idle so run() can start the
			// next task.
			OnPayResp(msg.obj);
			MMUtil.ShowToast(mCtx, (String) msg.obj);
			// Pairs with the onPause call made in doPay before the order.
			AEEJNIBridge.onResume();
			
			String strMsg=(String)msg.obj;
			if(mAEEHandler!=null)mAEEHandler.result(ret, strMsg);
		}
	}

	public void SetContext(Context ctx)
	{
		if (ctx != null)
		{
			mCtx = ctx;
		}
	}

	public String GetCurAppID()
	{
		return mAppid;
	}

	public Handler GetNotifyHandler()
	{
		return mHandler;
	}

	public void StopPayTask()
	{
		mStarted=false;
	}
	public void SetAEEChargeHandler(ExtendCharge.ExtendChargeHandler handler)
	{
		mAEEHandler=handler;
	}
	/**
	 * Acts only when either value differs; if the SDK does not exist yet, Init applies the stored
	 * values later.
	 */
	public void CheckAppInfo(String strAPPID, String strAPPKEY)
	{
		if ((!TextUtils.equals(strAPPID, mAppid)) || (!TextUtils.equals(strAPPKEY, mAppKey)))
		{
			mAppid = strAPPID;
			mAppKey = strAPPKEY;
			if (mPurchase != null)
			{
				try
				{
					mPurchase.setAppInfo(mAppid, mAppKey);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * The handler and listener are created once and reused. setAppInfo is called before init so
	 * the SDK starts with the current credentials, and init exceptions are only printed.
	 */
	private void Init(boolean showWait)
	{
		if(mIAPHandler==null)mIAPHandler=new IAPHandler(mCtx, this);
		if (mListener == null)
		{
			mListener = new IAPListener(mCtx, mIAPHandler);
			mListener.setMMCharge(this);
		}
		mPurchase = Purchase.getInstance();
		if (mPurchase != null)
		{
			try
			{
				Log.i("mm", "setAppInfo:"+mAppid);
				mPurchase.setAppInfo(mAppid, mAppKey);
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
			
		
		if (mPurchase != null)
		{
			try
			{
				mPurchase.init(mCtx, mListener);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(showWait)
			showProgressDialog();
	}

	private boolean IsPayIdle()
	{
		return mPayIdle;
	}

	private void SetPayIdle(boolean idle)
	{
		mPayIdle = idle;
	}

	public void SetInitStatus(int status)
	{
		mInitStatus = status;
	}
	@SuppressWarnings("unchecked")
	private void OnPayResp(Object obj)
	{
		synchronized(mMutex)
		{
			if (mPayList.size() > 0)
			{
				// Pops only if the head is still the current task; if a timeout has already popped
				// it, the head is the next task and must stay.
				if(mPayList.get(0) == mCurPayTask)
				mPayList.remove(0);//pop head 
			}
			CancelTimerOut();
			dismissProgressDialog();
			mCurPayTask = null;
			SetPayIdle(true);
			Log.i("mm", "OnPayResp obj:" + obj);
		}	
	}

	/**
	 * On failure it toasts the message and resets the status (unless init had already succeeded)
	 * so the next AddPayTask retries init, then reports -1. The dialog is dismissed in every case.
	 */
	private void OnInitResp(Message msg)
	{
		Log.i("mm", "OnInitResp arg1:" + msg.arg1+"obj:"+msg.obj);
		if (msg != null)
		{
			if(msg.arg1!=MMSDK_SDK_STATUS_INIT_SUCC)
			{
				showToast((String)msg.obj);
				if(mInitStatus!=MMSDK_SDK_STATUS_INIT_SUCC)
				{
					mInitStatus=MMSDK_SDK_STATUS_NO_INIT;
				}
				if(mAEEHandler!=null)
				{
					mAEEHandler.result(-1, "init failed");
				}
			}else
			{
				SetInitStatus(msg.arg1);
			}
		}
		
		dismissProgressDialog();
	}

	/**
	 * Replaces any earlier timer. If no response arrives in time, the head is popped, the current
	 * task becomes mTimeoutTask, and the queue is marked idle so later tasks proceed.
	 */
	private void SetTimeout()
	{
		if(mTimerOut!=null)
		{
			mTimerOut.cancel();
			mTimerOut=null;
		}
		mTimerOut=new Timer();
		if(mTimerOut!=null)
		{
			TimerTask task = new TimerTask()
			{
				@SuppressWarnings("unchecked")
				@Override
				public void run()
				{
					synchronized(mMutex)
					{
						if (mPayList.size() > 0)
						{
							if(mPayList.get(0) == mCurPayTask)
							mPayList.remove(0);//pop head 
						}
						Log.i("mm", "mm pay timeout");
						dismissProgressDialog();
						
						mTimeoutTask = mCurPayTask;//set current pay task as timeout task.
						mCurPayTask = null;
						dismissProgressDialog();
						SetPayIdle(true);
					}
				}
			};
			// 120*1000 ms is two minutes.
			mTimerOut.schedule(task, 120*1000);
		}
	}
	
	private void CancelTimerOut()
	{
		if(mTimerOut!=null)
		{
			mTimerOut.cancel();
			mTimerOut=null;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		// Loops until StopPayTask clears mStarted, then cancels any pending timeout.
		while (true == mStarted)
		{
			synchronized(mMutex)
			{
				if (mPayList.size() > 0)
				{
					// Clearing the idle flag inside the lock stops the next poll, 100 ms later,
					// from posting the same head again before doPay runs.
					if (mInitStatus == MMSDK_SDK_STATUS_INIT_SUCC && (IsPayIdle()))
					{
						mCurPayTask = mPayList.get(0);
						if (mCurPayTask != null)
						{
							Message msg = Message.obtain();
							msg.what = MMSDK_MSG_DO_PAY;
							mHandler.sendMessage(msg);
							SetPayIdle(false);
						}
					}
				}
			}
			try
			{
				sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		CancelTimerOut();
	}

	private void doPay(MMPayTask task)
	{
		if (mPurchase != null&&task!=null)
		{
			SetPayIdle(false);
			try
			{
				
				if (mListener != null&&
				  mListener.getMMCharge() == null)
				{
					mListener.setMMCharge(this);
				}
				AEEJNIBridge.onPause();
				Log.i("mm", "dopaying money:" + task.GetMoney() + "  paycount:" + task.GetCount()
				        + "  paycode:" + task.GetPaycode() + " extra:" + task.GetExtraData());
				mPurchase.order(mCtx, task.GetPaycode(),
				task.GetCount(), task.GetExtraData(), false, mListener);
				SetTimeout();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * A task matches on equal money and on the queued extra data containing the new one; paycode
	 * plays no part. For example, queued "A123" matches a new "A12".
	 */
	@SuppressWarnings("unchecked")
	private boolean PayTaskIsExist(int money, String paycode, String extradata)
	{
		for (int i = 0; i < mPayList.size(); i++)
		{
			MMPayTask request = mPayList.get(i);
			if (request != null)
			{
				if (request.GetMoney()==money && request.GetExtraData().contains(extradata))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public MMPayTask AddPayTask(int money, int count, String paycode, String extradata)
	{
		MMPayTask payTask=null;
		if (!PayTaskIsExist(money,paycode,extradata))
		{
			payTask= new MMPayTask(money, count, paycode, extradata);
			mPayList.add(payTask);
		}
		
		Log.i("mm", " paytask money:" + money
		        + "  paycode:" + paycode + " extra:" + extradata);
		
		// Only NO_INIT triggers a request, and it shows the dialog; INIT_ING stops repeated
		// requests while one is pending.
		if (mInitStatus == MMSDK_SDK_STATUS_NO_INIT)
		{
			mInitStatus = MMSDK_SDK_STATUS_INIT_ING;
			Message msg = Message.obtain();
			msg.arg1=1;
			msg.what=MMSDK_MSG_DO_INIT;
			if (mHandler != null)
			{
				mHandler.sendMessage(msg);
			}
		}
		// Starts the polling thread the first time a task is added.
		if (!mStarted)
		{
			mStarted = true;
			this.start();
		}
		
		return payTask;
	}

	/**
	 * Falls back to mTimeoutTask so that a success arriving after the timeout is still attributed
	 * to its task. Missing bundle keys print as "null", giving for example
	 * "type=MMarket&uid=7&ext=A1&orderid=null&…"; with no task the result is only "type=MMarket&".
	 */
	private String MakeReportContent(Bundle data)
	{
		String strOrderid="";
		String strLeftday="";
		String strPaycode="";
		String strTradeid="";
		String strOrdertype="";
		MMPayTask curTask=mCurPayTask!=null?mCurPayTask:mTimeoutTask;
		if (data != null)
		{
			strOrderid = data.getString("orderid");
			strLeftday = data.getString("leftday");
			strPaycode = data.getString("paycode");
			strTradeid = data.getString("tradeid");
			strOrdertype = data.getString("ordertype");
		}
		String strContent = "type=MMarket&";
		if (curTask != null)
		{
			strContent+= "uid="+curTask.GetUID()+"&";
			strContent+= "ext="+curTask.GetExtraData()+"&";
			strContent+= "orderid="+strOrderid+"&";
			strContent+= "leftday="+strLeftday+"&";
			strContent+= "paycode="+strPaycode+"&";
			strContent+= "tradeid="+strTradeid+"&";
			strContent+= "ordertype="+strOrdertype;
		}
		return strContent;
	}

	/**
	 * Sends the form string as a UTF-8 body and reads the response only on status 200; every error
	 * is printed and the report is dropped without a retry.
	 */
	private void ReportSucc2ZmServer(String param)
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpReq = new HttpPost(mMMChargeReportUrl);
			StringEntity reqEntity = new StringEntity(param,HTTP.UTF_8);
			httpReq.setEntity(reqEntity);
			String result="";
			HttpResponse httpResp = httpClient.execute(httpReq);
			int retcode=httpResp.getStatusLine().getStatusCode();
			if (retcode == 200)
			{
				HttpEntity entity = httpResp.getEntity();
				result = EntityUtils.toString(entity);
			}
			Log.i("mm", "ReportSucc2ZmServer send"+param+"\ncode:"+retcode+"\nresult:"+result);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Posted to the main looper: an existing dialog is reused and shown only if hidden.
	 */
	private void showProgressDialog()
		{
		
		Handler wait_handle =  new Handler(mCtx.getMainLooper());
		Runnable wait_runnable = new Runnable()
		{
			public void run()
			{
				synchronized(mDialogMutex)
				{
					if (mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage("支付初始化");
						mProgressDialog.setCancelable(false);
					}

					if (!mProgressDialog.isShowing())
					{
						mProgressDialog.show();
					}

				}
			}
		};
		wait_handle.post(wait_runnable);
		}
		
	/**
	 * The tip is applied only when a new dialog is created; an existing dialog keeps its text.
	 */
	private void updateProgressDialog(final String  tip)
	{
		mDialogTip=tip;
		Handler wait_handle =  new Handler(mCtx.getMainLooper());
		Runnable wait_runnable = new Runnable()
		{
			public void run()
			{
				synchronized(mDialogMutex)
				{
					if (mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage(mDialogTip);
						mProgressDialog.setCancelable(false);
					}

					if (!mProgressDialog.isShowing())
					{
						mProgressDialog.show();
					}

				}
			}
		};
		wait_handle.post(wait_runnable);
	}
	/**
	 * Setting the dialog to null after dismissing makes the next show create a fresh one.
	 */
	public void dismissProgressDialog()
	{
		Handler dismissHandler = new Handler(mCtx.getMainLooper());
		Runnable dismissRunnable = new Runnable()
		{
			public void run()
			{
				synchronized(mDialogMutex)
				{
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
				}
			}
		};
		dismissHandler.post(dismissRunnable);
	}

	/**
	 * mToastTip is read when the runnable runs, so quick successive calls may all show the latest
	 * text.
	 */
	public void showToast(final String tip)
	{
		mToastTip=tip;
		Handler toastHandler = new Handler(mCtx.getMainLooper());
		Runnable toastRunnable = new Runnable()
		{
			public void run()
			{
				Toast.makeText(mCtx, mToastTip, Toast.LENGTH_LONG).show();
			}
		};
		toastHandler.post(toastRunnable);
	}
	
	/**
	 * Loads both credentials from resource strings through the bridge.
	 */
	private void getMMConf(Context ctx){		
		mAppid = AEEJNIBridge.getResourceString("mm_appid");
		mAppKey = AEEJNIBridge.getResourceString("mm_appkey");		
	}	

}

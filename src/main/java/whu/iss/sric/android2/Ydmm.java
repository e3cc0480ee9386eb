/*
 * Wraps the Purchase SDK singleton for one activity. init registers the app id and key, creates
 * the SDK listener and opens the "pay" preferences. order, query and unsubscribe each post a
 * Runnable to the activity's UI thread that calls the SDK with an IAPOnPurchaseListener. On a
 * successful bill, that listener records one-time purchases in "pay" and calls
 * WelActivity.saveCount, so the Activity passed to init must be a WelActivity, and init must run
 * before any other method.
 */
package whu.iss.sric.android2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class Ydmm
{
	private final static String TAG_STRING = "ydmm";
	/**
	 * Code of the most recent single order, shared by every listener instance. onBillingFinish
	 * uses it to decide which one-time flag to set.
	 */
	private String m_payCode;
		
	private Activity m_context = null;
	private String mmIdString ;
	private SharedPreferences sdp;

	
	@SuppressLint("NewApi")
	public void init(Activity con)
	{
		
		m_context = con;
		// The app id also serves as the prefix of every pay code, matching payCodes in
		// WelActivity.
		mmIdString =     m_context.getString(R.string.mmappId);
		String mmKeyString = m_context.getString(R.string.mmappKey);
		Purchase p = Purchase.getInstance();
		try {
			p.setAppInfo(mmIdString, mmKeyString);
			// SDK set-up errors are only printed, so the caller carries on even if initialisation
			// failed.
			p.init(m_context, new IAPOnPurchaseListener(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The preferences are opened only once, even if init is called again.
		if(sdp == null)
		sdp = m_context.getSharedPreferences("pay", Context.MODE_PRIVATE);
	}
	
	@SuppressLint("NewApi")
	public void order(String payCode, final String callBack,final int count)
	{

		// Stored before the Runnable is posted, so a second order placed before the first result
		// arrives overwrites it.
		m_payCode = payCode;
		final String payCodeSt = payCode;
		m_context.runOnUiThread(new Runnable() {
			
			public void run() {
				Log.v(TAG_STRING, "order_n payCode :" + payCodeSt + " ; count :" + String.valueOf(count));
				Purchase p = Purchase.getInstance();
				try {
					// A quantity of 1 uses the SDK overload that takes no count.
					if(count==1){
						p.order(m_context, payCodeSt,new IAPOnPurchaseListener(callBack)); //数量为1时不传count
					}else{
						p.order(m_context, payCodeSt, count,new IAPOnPurchaseListener(callBack));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void order(final String Month_payCode, final String callBack, final int count, final boolean nextCycle, final String data)
	{
		m_context.runOnUiThread(new Runnable() {
			
			public void run() {
				Log.v(TAG_STRING, "order_time payCode :" + Month_payCode + " ; count :" + String.valueOf(count));
				Purchase p = Purchase.getInstance();
				try {
					
					// The overload that takes extra data is used only when data is non-null and
					// non-empty.
					if (data != null && !"".equals(data)) {
						p.order(m_context, Month_payCode, count, data, nextCycle, new IAPOnPurchaseListener(callBack));
					} else {
						p.order(m_context, Month_payCode, count, nextCycle, new IAPOnPurchaseListener(callBack));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	public void query(final String payCode,final String callBack,final String tradeId)
	{
		m_context.runOnUiThread(new Runnable() {
			
			public void run() {
				Log.v(TAG_STRING, "query  payCode : " + payCode);
                Purchase p = Purchase.getInstance();
                try {
                	// Queries by trade id only when one is given. Otherwise the query uses the pay
                	// code alone.
                	if(tradeId != null && !"".equals(tradeId)){
                		p.query(m_context, payCode, tradeId, new IAPOnPurchaseListener(callBack));
                	}else{
                		p.query(m_context, payCode, new IAPOnPurchaseListener(callBack));
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void unsubscribe(final String payCode,final String callBack)
	{
		m_context.runOnUiThread(new Runnable() {
			
			public void run() {
				Log.v(TAG_STRING, "unsubscribe  payCode : " + payCode);
                try {
                	Purchase.getInstance().unsubscribe(m_context, payCode, new IAPOnPurchaseListener(callBack));
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		});
	}
	
	/**
	 * Receives SDK callbacks for one request and carries the callBack string passed with it.
	 */
	private class IAPOnPurchaseListener implements OnPurchaseListener {
		private String m_objName = null;
		
		public IAPOnPurchaseListener(String objName) {
			m_objName = objName;
		}

		public void onAfterApply() {}

		public void onAfterDownload() {}

		public void onBeforeApply() {}

		public void onBeforeDownload() {}

		public void onBillingFinish(String code, HashMap arg1) {
			String paycode = null;
			// These three result codes count as a successful purchase. Any other code shows only a
			// failure toast and grants nothing.
			if ("1030000".equalsIgnoreCase(code) ||"1020000".equalsIgnoreCase(code)||"1090003".equalsIgnoreCase(code)) { // 购买成功
				if (arg1 != null) {
					String leftDay = (String) arg1.get("LeftDay");
					String orderId = (String) arg1.get("OrderId");
					// The pay code comes from the result map. If the map is null, paycode stays
					// null and saveCount adds no coins.
					paycode =(String) arg1.get("Paycode");
					String tradeId = (String) arg1.get("TradeID");
				}
				// The one-time flag is chosen from m_payCode, the last ordered code, not from the
				// code in the result map.
				if((mmIdString+"01").equals(m_payCode)){
					sdp.edit().putBoolean(mmIdString+"01", true).commit();
				}else if((mmIdString+"02").equals(m_payCode)){
					sdp.edit().putBoolean(mmIdString+"02", true).commit();
				}
				// The cast needs the context given to init to be a WelActivity, or it throws
				// ClassCastException.
				Toast.makeText(m_context, "购买成功", Toast.LENGTH_LONG).show();
				((WelActivity)m_context).saveCount(paycode);
			} else {
				Toast.makeText(m_context, "购买失败", Toast.LENGTH_LONG).show();
				
			}
			
		}

		/**
		 * Results of init, query and unsubscribe are only logged as the SDK's reason text. No
		 * state changes.
		 */
		public void onInitFinish(String code) {//初始化返回
			String resultString = Purchase.getReason(code);

			Log.v(TAG_STRING, resultString);
		}

		public void onQueryFinish(String code, HashMap arg1) {//查询返回
			String resultString = Purchase.getReason(code);
			Log.v(TAG_STRING, resultString);
		}

		public void onUnsubscribeFinish(String code) {//退订返回
			String resultString = Purchase.getReason(code);
			
			Log.v(TAG_STRING, resultString);
		}

	}
}

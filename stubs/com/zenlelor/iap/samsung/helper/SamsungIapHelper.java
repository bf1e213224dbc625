// Stand-in for the Samsung IAP v2 helper (com.zenlelor.iap.samsung.helper) over the Samsung IAP
// service, which can't be had here. The service counts as present when the package
// com.sec.android.iap is installed. The store's catalogue and purchases are kept in the app's
// preferences file "samsung_iap_standin": the catalogue holds what a test lists with putItem, and
// nothing is bought unless a test records a purchase with recordPurchase. Item lists hold the
// catalogue; the inbox holds the recorded purchases; the account and payment screens are started
// for a result and answer at once, as the system delivers a result to the activity's
// onActivityResult: the account is signed in, and a payment succeeds (status 0, with the purchase
// as RESULT_OBJECT) only for a recorded purchase, else fails with a payment error. A payment result
// is verified against the recorded purchases. Answers go to the listeners, posted on the main looper.
package com.zenlelor.iap.samsung.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenlelor.iap.samsung.vo.ErrorVO;
import com.zenlelor.iap.samsung.vo.InBoxVO;
import com.zenlelor.iap.samsung.vo.ItemVO;
import com.zenlelor.iap.samsung.vo.PurchaseVO;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class SamsungIapHelper
{
	private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	private static final String STORE_PREFS = "samsung_iap_standin";
	private static final int REQUEST_CODE_ACCOUNT = 2;
	private static final int ERROR_PAYMENT_FAILED = -1003;

	public interface OnInitIapListener
	{
		void onSucceedInitIap();
	}

	public interface OnGetInboxListListener
	{
		void OnFinishedGetInboxList(boolean result, ErrorVO error, ArrayList<InBoxVO> inboxList);
	}

	public interface OnGetItemListListener
	{
		void onFinishedGetItemList(boolean result, ErrorVO error, ArrayList<ItemVO> itemList);
	}

	public interface OnPurchaseFinishedListener
	{
		void OnFinishedPurchase(boolean success, String itemId);
	}

	public interface OnIapBindListener
	{
		void onBindIapFinished(int result);
	}

	private static SamsungIapHelper sInstance;

	private Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;
	private OnInitIapListener mOnInitIapListener;
	private OnGetItemListListener mOnGetItemListListener;
	private OnGetInboxListListener mOnGetInboxListListener;
	private OnPurchaseFinishedListener mOnPurchaseFinishedListener;

	public static SamsungIapHelper getInstance(Context context, int mode)
	{
		if (sInstance == null)
			sInstance = new SamsungIapHelper();
		sInstance.mContext = context;
		return sInstance;
	}

	/** Lists itemId in the store's catalogue, as the seller's console would. */
	public static void putItem(Context ctx, String itemId, String name, String description, double price, String currency)
	{
		store(ctx).edit().putString("item." + itemId, name + "\n" + description + "\n" + price + "\n" + currency).commit();
	}

	/** Records, as the store would after a payment, that the user has bought itemId. */
	public static void recordPurchase(Context ctx, String itemId)
	{
		store(ctx).edit().putBoolean("paid." + itemId, true).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	public void setOnInitIapListener(OnInitIapListener l) { mOnInitIapListener = l; }
	public void setOnGetItemListListener(OnGetItemListListener l) { mOnGetItemListListener = l; }
	public void setOnGetInboxListListener(OnGetInboxListListener l) { mOnGetInboxListListener = l; }
	public void setPurchaseFinishedListener(OnPurchaseFinishedListener l) { mOnPurchaseFinishedListener = l; }

	public boolean isInstalledIapPackage(Context context)
	{
		try {
			context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean isValidIapPackage(Context context)
	{
		return isInstalledIapPackage(context);
	}

	public void installIapPackage(Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + IAP_PACKAGE_NAME)));
	}

	public void startAccountActivity(Activity activity)
	{
		activity.startActivityForResult(new Intent().setPackage(IAP_PACKAGE_NAME), REQUEST_CODE_ACCOUNT);
		deliverResult(activity, REQUEST_CODE_ACCOUNT, Activity.RESULT_OK, new Intent());
	}

	/** Hands a screen's result to the activity that started it, as the system does. */
	private void deliverResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		mHandler.post(new Runnable() {
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, resultCode, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId)
	{
		Intent intent = new Intent().setPackage(IAP_PACKAGE_NAME);
		intent.putExtra("ITEM_GROUP_ID", itemGroupId);
		intent.putExtra("ITEM_ID", itemId);
		activity.startActivityForResult(intent, requestCode);
		Intent result = new Intent().putExtra("ITEM_ID", itemId).putExtra("THIRD_PARTY_NAME", activity.getPackageName());
		if (store(activity).getBoolean("paid." + itemId, false))
			result.putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", "{\"mItemId\":" + JSONObject.quote(itemId) + "}");
		else
			result.putExtra("STATUS_CODE", ERROR_PAYMENT_FAILED).putExtra("ERROR_STRING", "Payment failed");
		deliverResult(activity, requestCode, Activity.RESULT_OK, result);
	}

	public void showProgressDialog(Context context)
	{
		if (mProgressDialog == null || !mProgressDialog.isShowing())
			mProgressDialog = ProgressDialog.show(context, "", "", true);
	}

	public void dismissProgressDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	public void showIapDialog(final Activity activity, String title, String message, final boolean finishActivity, final Runnable onClick)
	{
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void bindIapService(final OnIapBindListener listener)
	{
		final int result = isInstalledIapPackage(mContext) ? 0 : -1;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onBindIapFinished(result);
			}
		});
	}

	public void safeInitIap(Activity activity)
	{
		final OnInitIapListener l = mOnInitIapListener;
		mHandler.post(new Runnable() {
			public void run() {
				l.onSucceedInitIap();
			}
		});
	}

	public void safeGetItemList(Activity activity, String itemGroupId, int startNum, int endNum, String itemType)
	{
		final OnGetItemListListener l = mOnGetItemListListener;
		final ArrayList<ItemVO> items = new ArrayList<ItemVO>();
		for (java.util.Map.Entry<String, ?> e : store(activity).getAll().entrySet()) {
			if (e.getKey().startsWith("item.") && items.size() <= endNum - startNum) {
				String[] f = ((String) e.getValue()).split("\n", 4);
				items.add(new ItemVO(e.getKey().substring(5), f[0], f[1], Double.valueOf(f[2]), f[3]));
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				l.onFinishedGetItemList(true, new ErrorVO(0, ""), items);
			}
		});
	}

	public void safeGetItemInboxTask(Activity activity, String itemGroupId, int startNum, int endNum, String startDate, String endDate)
	{
		final OnGetInboxListListener l = mOnGetInboxListListener;
		final ArrayList<InBoxVO> inbox = new ArrayList<InBoxVO>();
		for (String key : store(activity).getAll().keySet()) {
			if (key.startsWith("paid."))
				inbox.add(new InBoxVO(key.substring(5)));
		}
		mHandler.post(new Runnable() {
			public void run() {
				l.OnFinishedGetInboxList(true, new ErrorVO(0, ""), inbox);
			}
		});
	}

	public void verifyPurchaseResult(Activity activity, PurchaseVO purchaseVO)
	{
		final OnPurchaseFinishedListener l = mOnPurchaseFinishedListener;
		final String itemId = purchaseVO.getItemId();
		final boolean paid = itemId != null && store(activity).getBoolean("paid." + itemId, false);
		mHandler.post(new Runnable() {
			public void run() {
				l.OnFinishedPurchase(paid, itemId);
			}
		});
	}

	public void stopRunningTask()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}

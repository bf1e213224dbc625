// Stand-in for the Samsung IAP v2 helper (com.zenlelor.iap.samsung.helper) over the Samsung IAP
// service, which can't be had here. The service counts as present when the package
// com.sec.android.iap is installed. The store's purchases are kept in the app's preferences file
// "samsung_iap_standin": nothing is bought unless a test records a purchase with recordPurchase.
// The store holds no catalogue, so item lists come back empty; the inbox holds the recorded
// purchases; the payment and account screens are started for a result, and a payment result is
// verified against the recorded purchases. Answers go to the listeners, posted on the main looper.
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

import java.util.ArrayList;

public class SamsungIapHelper
{
	private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	private static final String STORE_PREFS = "samsung_iap_standin";
	private static final int REQUEST_CODE_ACCOUNT = 2;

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

	/** Records, as the store would after a payment, that the user has bought itemId. */
	public static void recordPurchase(Context ctx, String itemId)
	{
		store(ctx).edit().putBoolean(itemId, true).commit();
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
	}

	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId)
	{
		Intent intent = new Intent().setPackage(IAP_PACKAGE_NAME);
		intent.putExtra("ITEM_GROUP_ID", itemGroupId);
		intent.putExtra("ITEM_ID", itemId);
		activity.startActivityForResult(intent, requestCode);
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
		mHandler.post(new Runnable() {
			public void run() {
				l.onFinishedGetItemList(true, new ErrorVO(0, ""), new ArrayList<ItemVO>());
			}
		});
	}

	public void safeGetItemInboxTask(Activity activity, String itemGroupId, int startNum, int endNum, String startDate, String endDate)
	{
		final OnGetInboxListListener l = mOnGetInboxListListener;
		final ArrayList<InBoxVO> inbox = new ArrayList<InBoxVO>();
		for (String itemId : store(activity).getAll().keySet())
			inbox.add(new InBoxVO(itemId));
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
		final boolean paid = itemId != null && store(activity).contains(itemId);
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

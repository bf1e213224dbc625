// Stand-in for the Nokia X (Nokia Store) in-app purchase service, which can't be had here: the API that
// NokiaxIAPActivity calls. The store's purchases are kept in the app's preferences file "nokia_standin":
// nothing is bought unless a test records a purchase with recordPurchase. Product requests
// answer with the prices and currency of the products a test lists with putProduct; purchase
// lists hold the recorded purchases; a purchase of a product with no recorded purchase fails. Answers go to the listener,
// posted on the main looper.
package com.zenlelor.iap.nokiax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NokiaStore
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ERROR = 6;

	private static final String STORE_PREFS = "nokia_standin";

	public interface Listener
	{
		void onProductsReceived(int result, Map<String, String> prices, String currency);

		void onPurchasesReceived(int result, List<String> productIds);

		void onPurchaseFinished(int result, String productId);
	}

	private final Context mContext;
	private final Listener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public NokiaStore(Context context, Listener listener)
	{
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	/** Lists productId in the store's catalogue at price, in currency. */
	public static void putProduct(Context ctx, String productId, String price, String currency)
	{
		store(ctx).edit().putString("price." + productId, price).putString("currency", currency).commit();
	}

	/** Records, as the store would after a payment, that the user has bought productId. */
	public static void recordPurchase(Context ctx, String productId)
	{
		store(ctx).edit().putBoolean("paid." + productId, true).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	public void requestProducts(String[] productIds)
	{
		final Map<String, String> prices = new HashMap<String, String>();
		for (String id : productIds) {
			if (store(mContext).contains("price." + id))
				prices.put(id, store(mContext).getString("price." + id, null));
		}
		final String currency = prices.isEmpty() ? null : store(mContext).getString("currency", null);
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onProductsReceived(RESULT_OK, prices, currency);
			}
		});
	}

	public void requestPurchases()
	{
		final List<String> ids = new ArrayList<String>();
		for (String key : store(mContext).getAll().keySet()) {
			if (key.startsWith("paid."))
				ids.add(key.substring(5));
		}
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onPurchasesReceived(RESULT_OK, ids);
			}
		});
	}

	public void purchase(Activity activity, final String productId)
	{
		final int result = store(mContext).contains("paid." + productId) ? RESULT_OK : RESULT_ERROR;
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onPurchaseFinished(result, productId);
			}
		});
	}

	public void consume(String productId)
	{
		store(mContext).edit().remove("paid." + productId).commit();
	}

	public void dispose()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}

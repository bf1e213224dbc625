// Stand-in for the GameStick and the Nokia X in-app purchase services, which can't be had here: the
// API that GamestickIAPActivity and NokiaxIAPActivity call, one store by name. Each store's purchases
// are kept in the app's preferences file "<store>_standin":
// nothing is bought unless a test records a purchase with recordPurchase. Product requests
// answer with the prices and currency of the products a test lists with putProduct; purchase
// lists hold the recorded purchases; a purchase of a product with no recorded purchase fails. Answers go to the listener,
// posted on the main looper.
package com.zenlelor.iap.store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreService
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ERROR = 6;

	public interface Listener
	{
		void onProductsReceived(int result, Map<String, String> prices, String currency);

		void onPurchasesReceived(int result, List<String> productIds);

		void onPurchaseFinished(int result, String productId);
	}

	private final Context mContext;
	private final String mStore;
	private final Listener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public StoreService(Context context, String store, Listener listener)
	{
		mContext = context.getApplicationContext();
		mStore = store;
		mListener = listener;
	}

	/** Lists productId in the store's catalogue at price, in currency. */
	public static void putProduct(Context ctx, String store, String productId, String price, String currency)
	{
		store(ctx, store).edit().putString("price." + productId, price).putString("currency", currency).commit();
	}

	/** Records, as the store would after a payment, that the user has bought productId. */
	public static void recordPurchase(Context ctx, String store, String productId)
	{
		store(ctx, store).edit().putBoolean("paid." + productId, true).commit();
	}

	private static SharedPreferences store(Context ctx, String store)
	{
		return ctx.getApplicationContext().getSharedPreferences(store + "_standin", Context.MODE_PRIVATE);
	}

	public void requestProducts(String[] productIds)
	{
		final Map<String, String> prices = new HashMap<String, String>();
		for (String id : productIds) {
			if (store(mContext, mStore).contains("price." + id))
				prices.put(id, store(mContext, mStore).getString("price." + id, null));
		}
		final String currency = prices.isEmpty() ? null : store(mContext, mStore).getString("currency", null);
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onProductsReceived(RESULT_OK, prices, currency);
			}
		});
	}

	public void requestPurchases()
	{
		final List<String> ids = new ArrayList<String>();
		for (String key : store(mContext, mStore).getAll().keySet()) {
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
		final int result = store(mContext, mStore).contains("paid." + productId) ? RESULT_OK : RESULT_ERROR;
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onPurchaseFinished(result, productId);
			}
		});
	}

	public void consume(String productId)
	{
		store(mContext, mStore).edit().remove("paid." + productId).commit();
	}

	public void dispose()
	{
		mHandler.removeCallbacksAndMessages(null);
	}
}

// Stand-in for Samsung IAP v1 "Plasma" (com.samsungapps.plasma), which can't be had here.
// The store's catalogue and purchases are kept in the app's preferences file "plasma_standin": the
// catalogue holds what a test lists with putItem, and nothing is bought unless a test records a
// purchase with recordPurchase. Item lists hold the catalogue; purchased-item lists hold the
// recorded purchases; a purchase of an item with no recorded purchase finishes with a failure
// status. Status 0 is success. Each purchase ticket names the store's verification server, a
// small HTTP server on 127.0.0.1 that answers each ticket's purchaseID with "status" "true" only
// when the purchase was recorded as verified, and "false" otherwise. Answers go to the listener,
// posted on the main looper.
package com.samsungapps.plasma;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Plasma
{
	private static final String STORE_PREFS = "plasma_standin";
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_PAYMENT_FAILED = 1;

	/** The verification server's verdict for each purchase id it has issued a ticket for. */
	private static final Map<String, Boolean> sVerdicts = new ConcurrentHashMap<String, Boolean>();
	private static String sVerifyUrl;

	private final String itemGroupId;
	private final Activity activity;
	private PlasmaListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Plasma(String itemGroupId, Activity activity)
	{
		this.itemGroupId = itemGroupId;
		this.activity = activity;
	}

	/** Lists itemId in the store's catalogue, as the seller's console would. */
	public static void putItem(Context ctx, String itemId, String name, String description, double price, String currency)
	{
		store(ctx).edit().putString("item." + itemId, name + "\n" + description + "\n" + price + "\n" + currency).commit();
	}

	/** Records, as the store would after a payment, that the user has bought itemId; its server verifies it. */
	public static void recordPurchase(Context ctx, String itemId)
	{
		recordPurchase(ctx, itemId, true);
	}

	/** Records a payment for itemId that the verification server confirms or, if verified is false, does not. */
	public static void recordPurchase(Context ctx, String itemId, boolean verified)
	{
		store(ctx).edit().putString("paid." + itemId, itemId + "." + System.currentTimeMillis()).putBoolean("verified." + itemId, verified).commit();
	}

	private static SharedPreferences store(Context ctx)
	{
		return ctx.getApplicationContext().getSharedPreferences(STORE_PREFS, Context.MODE_PRIVATE);
	}

	private static synchronized String verifyUrl()
	{
		if (sVerifyUrl == null) {
			try {
				// Port 0 takes any free port; tickets then name this local server, not the
				// store's.
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/verify", new HttpHandler() {
					public void handle(HttpExchange exchange) throws IOException {
						String purchaseId = null;
						for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
							if (param.startsWith("purchaseID="))
								purchaseId = param.substring("purchaseID=".length());
						}
						boolean status = purchaseId != null && Boolean.TRUE.equals(sVerdicts.get(purchaseId));
						byte[] body = ("{\"status\":\"" + status + "\",\"purchaseID\":\"" + purchaseId + "\"}").getBytes("UTF-8");
						exchange.sendResponseHeaders(200, body.length);
						OutputStream out = exchange.getResponseBody();
						out.write(body);
						out.close();
					}
				});
				server.start();
				sVerifyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return sVerifyUrl;
	}

	public void setPlasmaListener(PlasmaListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Ignored here; in Plasma the flag selects commercial or test mode.
	 */
	public void setDeveloperFlag(int flag)
	{
	}

	/**
	 * No progress dialog is ever shown here, whatever show is.
	 */
	public void setShowProgressDialog(boolean show)
	{
	}

	public boolean requestItemInformationList(final int transactionId, int startNumber, int endNumber)
	{
		final PlasmaListener l = listener;
		final ArrayList<ItemInformation> list = new ArrayList<ItemInformation>();
		for (Map.Entry<String, ?> e : store(activity).getAll().entrySet()) {
			// The range only caps the count, at endNumber - startNumber + 1 items in map order (1
			// to 15 gives up to 15), and itemGroupId is not looked at.
			if (e.getKey().startsWith("item.") && list.size() <= endNumber - startNumber) {
				String[] f = ((String) e.getValue()).split("\n", 4);
				list.add(new ItemInformation(e.getKey().substring(5), f[0], f[1], Double.parseDouble(f[2]), f[3]));
			}
		}
		handler.post(new Runnable() {
			public void run() {
				l.onItemInformationListReceived(transactionId, STATUS_SUCCESS, list);
			}
		});
		return true;
	}

	public boolean requestPurchasedItemInformationList(final int transactionId, int startNumber, int endNumber)
	{
		final PlasmaListener l = listener;
		final ArrayList<PurchasedItemInformation> list = new ArrayList<PurchasedItemInformation>();
		for (Map.Entry<String, ?> e : store(activity).getAll().entrySet()) {
			if (e.getKey().startsWith("paid."))
				list.add(new PurchasedItemInformation(e.getKey().substring(5), (String) e.getValue()));
		}
		handler.post(new Runnable() {
			public void run() {
				l.onPurchasedItemInformationListReceived(transactionId, STATUS_SUCCESS, list);
			}
		});
		return true;
	}

	public boolean requestPurchaseItem(final int transactionId, final String itemId)
	{
		final PlasmaListener l = listener;
		// No payment screen is shown: an item counts as bought only if recordPurchase stored its
		// entry.
		final String paymentId = store(activity).getString("paid." + itemId, null);
		final String purchaseId = itemGroupId + "." + transactionId;
		final PurchaseTicket ticket = new PurchaseTicket(itemId, purchaseId, verifyUrl(), itemGroupId, paymentId, String.valueOf(transactionId));
		if (paymentId != null)
			sVerdicts.put(purchaseId, store(activity).getBoolean("verified." + itemId, false));
		handler.post(new Runnable() {
			public void run() {
				l.onPurchaseItemInitialized(transactionId, STATUS_SUCCESS, ticket);
				l.onPurchaseItemFinished(transactionId, paymentId != null ? STATUS_SUCCESS : STATUS_PAYMENT_FAILED, new PurchasedItemInformation(itemId, paymentId));
			}
		});
		return true;
	}
}

/*
 * Gives every store test a fresh StoreActivity and reset static manager state, then starts one
 * manager with a delegate that appends each price to prices and each purchase response to
 * responses as "id=state". took consumes responses, so each assert sees only what arrived since
 * the last call. saved reads a product's count from a named preferences file.
 */
package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

/**
 * Starts the purchase managers for one store, as a build for that store does: IAPManagerMain with
 * the store named in its iap_type resource, IAPManager with the store given to SetupAppConfig.
 * AsyncTasks run where they are started, so each job ends when the main looper is idle.
 */
abstract class StoreTestBase {

	/**
	 * In the manager's six-product list, FOXFIRE1 sits at index 0, FULL_UNLOCK at 4 and REMOVE_ADS
	 * at 5, as the price assertions show.
	 */
	static final String FOXFIRE1 = "com.vellafen.rocketfox.iapfoxfire1";
	static final String FULL_UNLOCK = "com.vellafen.rocketfox.iapfullunlock";
	static final String REMOVE_ADS = "com.vellafen.rocketfox.removeads";

	/** The host activity; when a build's store is set, its iap_type resource names that store. */
	public static class StoreActivity extends Activity {
		String iapType;
		Resources res;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			// With iapType null the real resources are returned, so the build's own iap_type
			// applies.
			if (iapType == null)
				return base;
			// The wrapper is built once and cached in res. It reads iapType on every getXml call,
			// so a later change to iapType still takes effect.
			if (res == null)
				res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public XmlResourceParser getXml(int id) {
						if (id != R.xml.iap_type)
							return super.getXml(id);
						try {
							final XmlPullParser p = Xml.newPullParser();
							// Builds a one-element document whose type attribute is iapType, for
							// example <iap type="AMAZON" />.
							p.setInput(new StringReader("<iap type=\"" + iapType + "\" />"));
							// The dynamic proxy presents the pull parser as an XmlResourceParser.
							// close returns null, and every other call is invoked on the parser.
							return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
									(proxy, m, a) -> m.getName().equals("close") ? null : m.invoke(p, a));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				};
			return res;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results go only to IAPManager; the superclass method is not called.
			IAPManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	StoreActivity activity;
	final List<String> responses = new ArrayList<String>();
	final List<String> prices = new ArrayList<String>();
	String appDesc;

	@Before
	public void freshProcess() {
		// The background part of each AsyncTask runs inline on the starting thread, which leaves
		// only posted results for idle to run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static manager state lasts across tests in one class loader, so it is reset before the
		// new activity is built.
		IAPManager.getProducts().clear();
		AppConfigGame.DISABLE_MARKET = false;
		AppConfig.s_iapType = AppConfig.IAPType.UNDEFINED;
		AppConfig.s_bDisableMarket = false;
		IAPManager.s_bInitialised = false;
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Both managers are stopped and destroyed after every test, whichever one was started.
		IAPManagerMain.onStop();
		IAPManagerMain.onDestroy();
		IAPManager.onStop();
		IAPManager.onDestroy();
	}

	/** IAPManagerMain as IAPManagerRF starts it, on a build whose iap_type names store. */
	void startMain(String store) {
		// Set before onCreate so the resource override is in place for the whole start.
		activity.iapType = store;
		// prices and responses are collected; every other callback is ignored.
		IAPManagerMain.setResponseDelegate(new IAPManagerMain.ResponseDelegate() {
			public void setIAPList(String[] list, int size, int gameId, int mrcIndex, int fullIndex) { }
			public void setIAPPricesAndApplicationDesc(String[] p, String desc) { prices.addAll(Arrays.asList(p)); }
			public void callIAPWithNetworkError() { }
			public void PurchaseResponse(String productId, int state) { responses.add(productId + "=" + state); }
			public void setPurchaseFailedText(String error) { }
			public void mogaEnabled(boolean enable) { }
		});
		// Because the sequence includes restoreData, a product already held can be reported during
		// start.
		IAPManagerMain.onCreate(activity);
		IAPManagerMain.Init();
		IAPManagerMain.restoreData();
		IAPManagerMain.InitProductInfos();
		IAPManagerMain.onStart(null);
		idle();
	}

	/** IAPManager with the settings its host gives SetupAppConfig for store, and one more key and value if given. */
	void startManager(String store, String... keyValue) {
		IAPManager.onCreate(activity);
		List<String> keys = new ArrayList<String>(Arrays.asList("iap.type", "use.system.alert", "debug", "use.deprecated.google_v2"));
		List<String> values = new ArrayList<String>(Arrays.asList(store, "true", "false", "false"));
		// The extras are used only when exactly one key and one value are given; any other count
		// is ignored.
		if (keyValue.length == 2) {
			keys.add(keyValue[0]);
			values.add(keyValue[1]);
		}
		IAPManager.SetupAppConfig(keys.toArray(new String[0]), values.toArray(new String[0]));
		IAPManager.setResponseDelegate(new IAPManager.ResponseDelegate() {
			public void callIAPWithNetworkError() { }
			public void setIAPList(String[] ids, int len) { }
			public void setIAPPricesAndApplicationDesc(String[] p, String desc) { prices.addAll(Arrays.asList(p)); }
			// Both price callbacks add to prices, so whichever one a backend calls fills the list.
			// Only this one sets appDesc.
			public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] p, String[] titles, String[] descriptions, String currency, String desc) {
				prices.addAll(Arrays.asList(p));
				appDesc = desc;
			}
			public void PurchaseResponse(String productId, int state) { responses.add(productId + "=" + state); }
			public void PurchaseReceiptResponse(String productId, String receipt) { }
		});
		IAPManager.Init(false);
		IAPManager.onStart();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the responses so far. */
	String took() {
		// Returns the list's text, for example "[id=2]", and empties it.
		String r = responses.toString();
		responses.clear();
		return r;
	}

	int saved(String prefs, String productId) {
		// Returns 0 when the product has no entry in that file.
		return activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(productId, 0);
	}
}

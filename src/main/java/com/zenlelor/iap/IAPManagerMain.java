/*
 * Routes in-app purchase work to one store backend chosen by the configured iapType, and keeps the
 * shared product catalog that the backends and callers read. The host activity calls onCreate
 * first to store the Activity, then Init, which loads settings, parses the product list from an
 * XML resource, pushes the product ids to the response delegate and creates the single backend
 * object. The lifecycle hooks then forward to that object. Purchase requests go out through
 * RequestProduct, and results come back through static methods such as PurchaseResponse that hand
 * them to the registered ResponseDelegate. All state is static, so the class serves one activity
 * at a time.
 */
package com.zenlelor.iap;

import static com.zenlelor.iap.AppConfigGame.DISABLE_MARKET;
import static com.zenlelor.iap.AppConfigGame.debugging;
import static com.zenlelor.iap.AppConfigGame.developementBuild;
import static com.zenlelor.iap.AppConfigGame.iapType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenlelor.iap.AppConfigGame.IAPType;
import com.zenlelor.iap.AppConfigGame.Setting;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class IAPManagerMain {
	private static final String TAG = "IAPManager";

	// IAP BILLING
	static Activity mainActivity = null;

	/**
	 * Read by onResume: while true, each resume asks the tmobileIAPActivity backend to re-check
	 * product state.
	 */
	public static boolean m_bRestoreCalled = false;
	/**
	 * Read by TMobileStartGameUpdate; once set to true, that method reports that the update may
	 * start even when an MRC index is configured.
	 */
	public static boolean m_bTMobileStartGameUpdate = false;
	
	/**
	 * Init creates at most one of these four, chosen by iapType, and the others stay null;
	 * onDestroy drops the reference for three of them.
	 */
	private static GoogleIAPActivityGame 	googleIAPActivity = null;
	private static AmazonIAPActivityGame 	amazonIAPActivity = null;
	private static TMobileIAPActivityGame	tmobileIAPActivity = null;
	private static SamsungIAPActivityGame 	samsungIAPActivity = null;

	private static boolean USE_SYSTEM_MSG = true;

	/**
	 * Set by RequestProduct to a copy of the requested id and cleared after PurchaseResponse has
	 * notified the delegate.
	 */
	private static String lastProductId = null;

	/**
	 * One catalog entry built from the products XML. Title, description and price start as null
	 * and are filled from string resources by loadProductInfosFromLocalIDs.
	 */
	public static class IAPProductData {
		public String id;			// product id
		public String localId;		// local product id, prefix of the title/description/price string resources
		public String reduced_id;	// product id without namespace
		public String title;
		public String description;
		public String price;
		public boolean isMaintained;

		IAPProductData(String id, String localId, String title, String description, String price, boolean maintained) {
			assert(id != null);
			assert(localId != null);

			this.id = id;
			// Keeps the text after the last dot, e.g. "com.game.gold" gives "gold". An id with no
			// dot gives lastIndexOf -1, so substring(0) keeps the whole id.
			reduced_id = id.substring(id.lastIndexOf(".") + 1);
			this.title = title;
			this.description = description;
			this.price = price;
			this.isMaintained = maintained;
			this.localId = localId;
		}

		IAPProductData(String id, String localId, boolean maintained) {
			this(id, localId, null, null, null, maintained);
		}
	}

	/**
	 * InitProductList appends to this list and onDestroy empties it. The list order defines the
	 * indexes used by getIAPList and RequestProduct(int).
	 */
	public static ArrayList<IAPProductData> PRODUCTS = new ArrayList<IAPProductData>();

	public static ArrayList<IAPProductData> getProducts() {
		return PRODUCTS;
	}

	/**
	 * Compares ids case-insensitively and returns the first match, or null when nothing matches.
	 * The id argument must not be null, because toLowerCase is called on it for every entry.
	 */
	public static IAPProductData getProductById(String id) {
		if (PRODUCTS != null) {
			for (int i = 0; i < PRODUCTS.size(); i++) {
				if (PRODUCTS.get(i).id.toLowerCase().equals(id.toLowerCase())) {
					return PRODUCTS.get(i);
				}
			}
		}
		else {
			if (debugging) {
				Log.w(TAG, "Product list is null");
			}
		}

		return null;
	}

	/**
	 * Same case-insensitive first-match search as getProductById, but on localId. Every entry is
	 * expected to carry a localId, since the comparison dereferences it even after the error log.
	 */
	public static IAPProductData getProductBylocalId(String localId) {
		if (localId == null) {
			Log.e(TAG, "getProductBylocalId - localId must not be null");
			return null;
		}

		if (debugging) {
			Log.d(TAG, "Geting product for " + localId);
		}
		if (PRODUCTS != null) {
			for (int i = 0; i < PRODUCTS.size(); i++) {
				if (PRODUCTS.get(i).localId == null) {
					Log.e(TAG,"Iap products are not configured correctly.Please add localid");
				}
				if (PRODUCTS.get(i).localId.toLowerCase().equals(localId.toLowerCase())) {
					return PRODUCTS.get(i);
				}
			}
		}
		else {
			if (debugging) {
				Log.w(TAG, "Product list is null");
			}
		}
		return null;
	}

	public static boolean isDevelopementBuild() {
		return developementBuild;
	}

	/**
	 * Must run before Init, because settings setup, XML parsing, string lookups and dialogs all
	 * use this stored Activity.
	 */
	static public void onCreate(Activity act) {
		if (debugging) {
			Log.d(TAG, "onCreate()");
		}

		mainActivity = act;
	}

	public static IAPType getIAPType() {
		return iapType;
	}

	static public void Init() {
		if (debugging) {
			Log.d(TAG, "Init()");
		}

		// Runs before any backend is created so that the settings and the PRODUCTS list exist when
		// the backend initializes.
		InitProductData();

		// With the market disabled the catalog is still loaded and announced to the delegate, but
		// no backend object is created, so the forwarding methods below that check for null do
		// nothing.
		if (!DISABLE_MARKET) {
			if (iapType == IAPType.GOOGLE) {
				googleIAPActivity = new GoogleIAPActivityGame();
				if (googleIAPActivity != null) {
					googleIAPActivity.Initialize(mainActivity);
				}
			}
			else if (iapType == IAPType.AMAZON) {
				amazonIAPActivity = new AmazonIAPActivityGame(mainActivity);
				if (amazonIAPActivity != null) {
					amazonIAPActivity.RegisterObserver();
				}
			}
			else if (iapType == IAPType.TMOBILE) {
				tmobileIAPActivity = new TMobileIAPActivityGame();
				if (tmobileIAPActivity != null) {
					tmobileIAPActivity.Initialize(mainActivity);
				}
			}
			else if (iapType == IAPType.SAMSUNG) {
				samsungIAPActivity = new SamsungIAPActivityGame();
				if (samsungIAPActivity != null) {
					samsungIAPActivity.Initialize(mainActivity);
				}
			}
		}
	}

	/**
	 * Forwards only for the GOOGLE type and has no null check, so it relies on Init having created
	 * that backend object.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iapType == IAPType.GOOGLE) {
			googleIAPActivity.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onStart(RelativeLayout rl) {
		if (debugging) {
			Log.d(TAG, "onStart()");
		}

		if (!DISABLE_MARKET) {
			// Each backend needs something different on start: one starts with the layout, one
			// re-registers its observer, and one only receives the layout. The remaining type does
			// nothing here.
			if (iapType == IAPType.GOOGLE) {
				if (googleIAPActivity != null) {
					googleIAPActivity.start(rl);
				}
			}	
			else if (iapType == IAPType.AMAZON) {
				if (amazonIAPActivity != null) {
					amazonIAPActivity.RegisterObserver();
				}
			}
			else if (iapType == IAPType.TMOBILE) {
				if (tmobileIAPActivity != null) {
					tmobileIAPActivity.setMainLayout(rl);
				}
			}
		}
	}
	
	public static void onStop() {
		if (debugging) {
			Log.d(TAG, "onStop()");
		}
		
		if (!DISABLE_MARKET) {
			// Mirrors onStart: it stops the first backend and unregisters the observer registered
			// in Init or onStart.
			if (iapType == IAPType.GOOGLE) {
				if (googleIAPActivity != null) {
					googleIAPActivity.stop();
				}
			}
			else if (iapType == IAPType.AMAZON) {
				if (amazonIAPActivity != null) {
					amazonIAPActivity.UnregisterObserver();
				}
			}
		}
	}

	public static void onPause() {
		if (debugging) {
			Log.d(TAG, "onPause()");
		}
	}

	public static void onResume() {
		if (debugging) {
			Log.d(TAG, "onResume()");
		}
		
		if (!DISABLE_MARKET) {
			// Re-checks product state only after a restore has been requested and only for that
			// backend; the other types ignore resume.
			if ((iapType == IAPType.TMOBILE) && (m_bRestoreCalled == true)) {
				if (tmobileIAPActivity != null) {
					tmobileIAPActivity.checkProductsState();
				}
			}
		}
	}

	public static void onDestroy() {	
		if (debugging) {
			Log.d(TAG, "onDestroy()");
		}

		if (!DISABLE_MARKET) {
			if (iapType == IAPType.GOOGLE) {
				if (googleIAPActivity != null) {
					googleIAPActivity.destroy();
				}
			}
			else if (iapType == IAPType.AMAZON) {
				amazonIAPActivity = null;
			}
			else if (iapType == IAPType.TMOBILE) {
				tmobileIAPActivity = null;
			}
			else if (iapType == IAPType.SAMSUNG) {
				samsungIAPActivity = null;
			}
		}
		// InitProductList only appends, so clearing here keeps a later Init from listing every
		// product twice.
		PRODUCTS.clear();
	}

	/**
	 * Each backend restores differently. One rebuilds its purchase database, one opens its own
	 * screen, and one starts a user-id request.
	 */
	public static void restoreData() {
		if (debugging) {
			Log.d(TAG, "restoreData()");
		}

		if (!DISABLE_MARKET) {
			if (iapType == IAPType.GOOGLE) {
				if (googleIAPActivity != null) {
					googleIAPActivity.restoreDatabase();
				}
			}
			else if (iapType == IAPType.TMOBILE) {
				if (tmobileIAPActivity != null) {
					if (debugging) {
						Log.d(TAG, "tmobileIAPActivity.startMrcScreen();");
					}
					tmobileIAPActivity.startMrcScreen();
				}
			}
			else if (iapType == IAPType.AMAZON) {
				amazonIAPActivity.InitiateGetUserIdRequest();
			}
			else if (iapType == IAPType.SAMSUNG) {
				samsungIAPActivity.restoreDatabase();
			}
		}
	}

	static public String[] getIAPList() {
		if (debugging) {
			Log.d(TAG, "getIAPList()");
		}

		// The array has the same length and order as PRODUCTS. For example, three parsed products
		// give ids at indexes 0 to 2, matching the indexes taken by RequestProduct(int).
		String iapIDs[] = new String[PRODUCTS.size()];

		for (int i = 0; i < PRODUCTS.size(); ++i) {
			IAPProductData product = PRODUCTS.get(i);
			iapIDs[i] = new String(product.id);
		}

		return iapIDs;
	}
	
	static public int getTMobileGameId() {
		// Integer.parseInt throws NumberFormatException if the configured setting is missing or
		// not a decimal integer. The same applies to the two index getters below.
		return Integer.parseInt(AppConfigGame.getSetting(Setting.ID.TMOBILE_GAMEID));
	}

	static public int getMRCIAPIndex() {
		return Integer.parseInt(AppConfigGame.getSetting(Setting.ID.TMOBILE_MRC_INDEX));
	}

	static public int getFullGameIAPIndex() {
		return Integer.parseInt(AppConfigGame.getSetting(Setting.ID.TMOBILE_FULLGAME_INDEX));
	}

	static public void checkProductsState() {
		if (debugging) {
			Log.d(TAG, "checkProductsState()");
		}

		if (!DISABLE_MARKET) {
			// The GOOGLE type has no state check here; each other type forwards to its own backend
			// object.
			if (iapType != IAPType.GOOGLE) {
				if (iapType == IAPType.AMAZON)
				{
					amazonIAPActivity.checkProductsState();
				}
				else if (iapType == IAPType.TMOBILE) {
					tmobileIAPActivity.checkProductsState();
				}
				else if (iapType == IAPType.SAMSUNG) {
					samsungIAPActivity.checkProductsState();
				}
			}
		}
	}

	static public void GetPricingInfo() {
		if (debugging) {
			Log.d(TAG, "GetPricingInfo()");
		}

		if (iapType == IAPType.AMAZON)
		{
			amazonIAPActivity.getPricingInfo();
		}
		
		if (iapType == IAPType.TMOBILE)
		{
			tmobileIAPActivity.getPricingInfo();
		}

		if (iapType == IAPType.SAMSUNG) {
			samsungIAPActivity.getPricingInfo();
		}
	}

	static public void GetAllTMobileInfo() {
		if (iapType == IAPType.TMOBILE) {
			tmobileIAPActivity.getAllTMobileInfo();
		}
	}

	static public void GetTMobileGameDescription() {
		if (iapType == IAPType.TMOBILE) {
			tmobileIAPActivity.getGameDescription();
		}
	}

	static public void RequestProduct(String productId) {
		if (debugging) {
			Log.d(TAG, "RequestProduct() : productId = " + productId);
		}

		if (!DISABLE_MARKET) {
			// Stores a separate copy of the id so the in-flight request can be tracked until
			// PurchaseResponse clears it.
			lastProductId = new String(productId);

			if (iapType == IAPType.GOOGLE) {
				googleIAPActivity.MakeRequestPurchase(productId, null);
			}
			else if (iapType == IAPType.AMAZON) {
				amazonIAPActivity.MakeRequestPurchase(productId);
			}
			else if (iapType == IAPType.TMOBILE) {
				tmobileIAPActivity.MakeRequestPurchase(productId);
			}
			else if (iapType == IAPType.SAMSUNG) {
				samsungIAPActivity.MakeRequestPurchase(productId);
			}
		}
	}

	// overload
	static public void RequestProduct(int productIdIndex) {
		if (debugging) {
			Log.d(TAG, "RequestProduct() productIdIndex = " + productIdIndex);
		}
		if (!DISABLE_MARKET) {
			// The index must lie between 0 and PRODUCTS.size() - 1; otherwise ArrayList.get throws
			// IndexOutOfBoundsException.
			RequestProduct(new String(PRODUCTS.get(productIdIndex).id));
		}
	}

	static ResponseDelegate responseDelegate = null;

	/**
	 * Returns true when no tmobileIAPActivity exists. Otherwise, with an MRC index of 3 and the
	 * flag still false it returns false, and it returns true once the flag becomes true. It also
	 * returns true at once when the index is -1.
	 */
	public static boolean TMobileStartGameUpdate()
	{
		if ((tmobileIAPActivity != null))
		{	
			if ((getMRCIAPIndex() == -1) ||
					   (m_bTMobileStartGameUpdate == true))  // If restore result is ready
			{
				return true; // Start game update
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}

	static private void InitProductData() {
		if (debugging) {
			Log.d(TAG, "InitProductData()");
		}
		// Loads the settings that the getters below read, so it must come before them.
		AppConfigGame.Setup(mainActivity);

		InitProductList();

		for (int i=0; i<PRODUCTS.size(); i++)
		{
			Log.d(TAG,"PRODUCTS[" + i + "]=" + PRODUCTS.get(i).id);
		}
		Log.d(TAG,"PACKAGE_NAME="+AppConfigGame.getSetting(Setting.ID.PACKAGE_NAME));
		Log.d(TAG,"GAME_ID="+getTMobileGameId());
		Log.d(TAG,"MRC_INDEX="+getMRCIAPIndex());
		Log.d(TAG,"FULL_INDEX="+getFullGameIAPIndex());
		Log.d(TAG,"DEVELOPEMENT="+developementBuild);

		if (iapType == IAPType.GOOGLE) {
			Log.d(TAG, "BUILD TYPE GOOGLE");
		}
		else if (iapType == IAPType.AMAZON) {
			Log.d(TAG, "BUILD TYPE AMAZON");
		}
		else if (iapType == IAPType.TMOBILE) {
			Log.d(TAG, "BUILD TYPE TMOBILE");
		}
		else if (iapType == IAPType.SAMSUNG) {
			Log.d(TAG, "BUILD TYPE SAMSUNG");
		}

		// Hands the ids and the three integer settings to the delegate. This only reaches the
		// caller if setResponseDelegate was called before Init.
		setIAPList(
				getIAPList(),
				PRODUCTS.size(),
				getTMobileGameId(),
				getMRCIAPIndex(),
				getFullGameIAPIndex());
	}

	static private final String PRODUCTS_XML_PRODUCT_TAG	= "product";
	static private final String PRODUCTS_XML_ID_ATTR		= "id";
	static private final String PRODUCTS_XML_TYPE_ATTR		= "type";
	static private final String PRODUCTS_XML_LOCAL_ID_ATTR	= "localId";

	private static void InitProductList() {
		if (debugging) {
			Log.d(TAG, "InitProductList()");
		}

		try {
			XmlResourceParser productsDataXML = mainActivity.getResources().getXml(R.xml.iap_products);
			// Pulls events until END_DOCUMENT. Only START_TAG events named product, in any letter
			// case, create entries, and every other event is skipped.
			while (true) {
				int eventType = productsDataXML.next();
				if (eventType == XmlResourceParser.END_DOCUMENT) {
					break;
				}
				if (eventType == XmlResourceParser.START_DOCUMENT || eventType == XmlResourceParser.TEXT) {
					continue;
				}

				if (eventType == XmlResourceParser.START_TAG && productsDataXML.getName().equalsIgnoreCase(PRODUCTS_XML_PRODUCT_TAG)) {
					String id = null;
					String type = null;
					String localId = null;

					for (int i = 0; i < productsDataXML.getAttributeCount(); ++ i) {
						String attrname = productsDataXML.getAttributeName(i);
						String attrvalue = productsDataXML.getAttributeValue(i);
						if (attrname.equals(PRODUCTS_XML_ID_ATTR)) {
							id = attrvalue;
						}
						else if (attrname.equals(PRODUCTS_XML_TYPE_ATTR)) {
							// Any other type value is ignored and leaves type null, so only
							// "maintained" and "nonmaintained" are accepted.
							if (attrvalue.equals("nonmaintained") || attrvalue.equals("maintained")) {
								type = attrvalue;
							}
						}
						else if (attrname.equals(PRODUCTS_XML_LOCAL_ID_ATTR)) {
							localId = attrvalue;
						}
					}

					assert(id != null);
					assert(type != null);
					assert(localId != null);

					// For example, <product id="a.b.gold" type="maintained" localId="gold"/>
					// yields id "a.b.gold", reduced_id "gold", localId "gold" and isMaintained
					// true.
					IAPProductData product = new IAPProductData(id, localId, type.equals("maintained"));
					PRODUCTS.add(product);
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Looks up a static int field by name through reflection, such as a generated R.string entry.
	 * It returns 0 when the field does not exist or cannot be read, and callers treat 0 as "not
	 * found".
	 */
	private static int getResID(String resname, Class<?> resclass)
	{
		int id = 0;
		try {
			id = resclass.getField(resname).getInt(null);
		}
		catch(Exception e) { }

		return id;
	}

	public static void loadProductInfosFromLocalIDs()
	{
		if (debugging) {
			Log.v(TAG, "loadProductInfosFromLocalIDs()");
		}

		for (IAPProductData product : PRODUCTS) {
			// For localId "gold" this looks up gold_title, gold_description and gold_price. A
			// missing resource leaves the existing value unchanged.
			int id = getResID(product.localId + "_" + "title", R.string.class);
			if (id != 0) {
				product.title =  mainActivity.getString(id);
			}

			id = getResID(product.localId + "_" + "description", R.string.class);
			if (id != 0) {
				product.description =  mainActivity.getString(id);
			}

			id = getResID(product.localId + "_" + "price", R.string.class);
			if (id != 0) {
				product.price =  mainActivity.getString(id);
			}
		}
	}

	/**
	 * Two backends load the local string resources first and then let the backend fill in product
	 * data. The other backend only uses its own static loader.
	 */
	static public void InitProductInfos() {
		if (debugging) {
			Log.d(TAG, "InitProductInfos()");
		}

		if (iapType == IAPType.GOOGLE) {
			loadProductInfosFromLocalIDs();

			GoogleIAPActivityGame.initProductInfos();
		}
		else if (iapType == IAPType.AMAZON) {
			AmazonIAPActivityGame.initProductInfos();
		}
		else if (iapType == IAPType.SAMSUNG) {
			loadProductInfosFromLocalIDs();

			samsungIAPActivity.initProductInfos();
		}
	}

	static public void setIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameIndex) {
		if (debugging) {
			Log.d(TAG, "setIAPList()");
		}

		// Every delegate callback in this class is skipped silently while no delegate is
		// registered.
		if (responseDelegate != null) {
			responseDelegate.setIAPList(IAPListIDs, IAPListLen, tmobileGameId, tmobileMRCIndex, tmobileFullGameIndex);
		}
	}

	static public void callIAPWithNetworkError() {
		if (debugging) {
			Log.d(TAG, "callIAPWithNetworkError()");
		}

		// The dialog is shown even when no delegate is registered; the delegate is then notified
		// as well.
		showMessage(R.string.NETWORK_ERROR_TITLE, R.string.NETWORK_ERROR_CONTENT,R.string.BUTTON_OK);

		if (responseDelegate != null) {
			responseDelegate.callIAPWithNetworkError();
		}
	}

	static public void setIAPPricesAndApplicationDesc(String[] prices, String appDesc) {
		if (debugging) {
			Log.d(TAG, "setIAPPricesAndApplicationDesc()");
		}

		if (responseDelegate != null) {
			responseDelegate.setIAPPricesAndApplicationDesc(prices, appDesc);
		}
	}

	static public void PurchaseResponse(String productId, int state) {
		if (debugging) {
			Log.d(TAG, "PurchaseResponse() productId = " + productId + ", state = " + state);
		}

		if (USE_SYSTEM_MSG) {
		}

		if (responseDelegate != null) {
			responseDelegate.PurchaseResponse(productId, state);
		}

		// Cleared after the delegate call, so the delegate can still read lastProductId while it
		// handles the response.
		lastProductId = null;
	}

	static public void setPurchaseFailedText(String error) {
		if (debugging) {
			Log.d(TAG, "setPurchaseFailedText()");
		}

		if (responseDelegate != null) {
			responseDelegate.setPurchaseFailedText(error);
		}
	}

	public static void showMessage(int idResTitle, int idResMessage,int idResButton) {
		// Disable Moga support
		if (responseDelegate != null) {
			responseDelegate.mogaEnabled(false);
		}
		
		if (debugging) {
			Log.d(TAG, "showMessage()");
		}

		// The strings are resolved on the calling thread and captured as final values, so the
		// Runnable on the UI thread can use them.
		final String title   = new String(mainActivity.getString(idResTitle));
		final String message = new String(mainActivity.getString(idResMessage));
		final String button  = new String(mainActivity.getString(idResButton));

		if (debugging) {
			Log.d(TAG, "showMessage() : title = " + title);
			Log.d(TAG, "showMessage() : message = " + message);
			Log.d(TAG, "showMessage() : button = " + button);
		}

		// AlertDialog must be built and shown on the UI thread, and this method may be called from
		// other threads.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle(title);
				builder.setMessage(message);
						 
				builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Enable Moga support
						if (responseDelegate != null) {
							responseDelegate.mogaEnabled(true);
						}
						dialog.dismiss();
					}
				});								  
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Callback interface for the single delegate registered through setResponseDelegate.
	 */
	public interface ResponseDelegate {
		public void setIAPList(String[] IAPListIDs, int IAPListLen, int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameId);
		public void setIAPPricesAndApplicationDesc(String[] prices, String appDesc);
		public void callIAPWithNetworkError();
		public void PurchaseResponse(String productId, int state);
		public void setPurchaseFailedText(String error);
		public void mogaEnabled(boolean enable);
	}

	public static void setResponseDelegate(ResponseDelegate delegate) {
		responseDelegate = delegate;
	}

	public static boolean isNetworkAvailable() {   
		ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// getActiveNetworkInfo returns null when there is no default network. This method only
		// checks that one exists, not that it is connected.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null);   
	}
	
	
	// PURCHASE REPONSE MESSAGE
	public final static int CBPURCHASE_USERCANCELLED 	= 0;
	public final static int CBPURCHASE_FAILED 			= 1;
	public final static int CBPURCHASE_PURCHASED 		= 2;
	public final static int CBPURCHASE_REFUNDED 		= 3;
	public final static int CBPURCHASE_MRC_DEMO 		= 4;
}

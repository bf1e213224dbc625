/*
 * Connects the Amazon in-app purchasing SDK to the game's purchase manager, which is IAPManager or
 * IAPManagerMain depending on a constructor flag. Each SDK callback passes its response to an
 * AsyncTask. That task updates prices, product details and per-product state codes, then reports
 * outcomes through purchaseResponse. State is kept in two SharedPreferences files: one named after
 * the current Amazon user, which holds the purchase-updates offset and per-SKU flags, and
 * FMK_PREFS, which holds one state int per configured product id. The flow runs from construction
 * to RegisterObserver to InitiateGetUserIdRequest, whose reply starts a purchase-updates request
 * resumed from the saved offset; initProductInfos fetches item data and MakeRequestPurchase starts
 * purchases.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * SDK observer that keeps product states in arrays indexed like m_pIAPIids.
 */
public class AmazonIAPActivityGame extends BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP";

	/**
	 * Used both to open SharedPreferences files and to reach the application context.
	 */
	private final Activity m_pMainActivity;
	/**
	 * Names the per-user preferences file; set by a successful user-id response or by a purchase
	 * response that carries a different user.
	 */
	private String m_pCurrentAmazonUser;
	/**
	 * Maps SDK request id to SKU, filled by MakeRequestPurchase. Purchase responses without a
	 * receipt use it to find which product they concern.
	 */
	public Map<String, String> m_pAmazonRequestIds;

	/**
	 * Parallel to m_pIAPIids; an entry stays null until item data returns a price for that SKU.
	 */
	private String[] m_pIAPPrices = null;
	private static String FMK_AMAZON_PREFS = "FMK_PREFS";
	/**
	 * Static, so every instance shares it; each Initialize overwrites it with its own manager's
	 * list, and the static initProductInfos reads it.
	 */
	static String[] m_pIAPIids = null;

	/**
	 * One state per product index, persisted to FMK_PREFS under the SKU. This class writes 0 after
	 * failure or revocation, 1 for an entitlement and 2 for a consumable purchase.
	 */
	private int[] m_pProducstState = null;

	/**
	 * Stays false until onSdkAvailable reports otherwise.
	 */
	private boolean m_bIsSandboxMode;

	/**
	 * Keys in the per-user preferences file, not in FMK_PREFS.
	 */
	private static final String OFFSET = "offset";
	private static final String START_DATE = "startDate";

	// Set when IAPManager, not IAPManagerMain, created this observer; results go to that manager.
	private final boolean m_bIAPManager;

	public AmazonIAPActivityGame(Activity activity) {
		this(activity, false);
	}

	public AmazonIAPActivityGame(Activity activity, boolean iapManager) {
		super(activity);

		// Must be assigned before Initialize, which uses it to choose where the product list comes
		// from.
		m_bIAPManager = iapManager;

		m_pMainActivity = activity;
		Initialize();
	}

	// Init
	public void Initialize() {
		// Calling Initialize again replaces the map, dropping any request ids still awaiting a
		// response.
		m_pAmazonRequestIds = new HashMap<String, String>();
		m_pIAPIids = m_bIAPManager ? IAPManager.getIAPList() : IAPManagerMain.getIAPList();

		// Without a product list the market is disabled and m_pIAPPrices and m_pProducstState are
		// left null.
		if (m_pIAPIids == null) {
			AppConfigGame.DISABLE_MARKET = true;
			return;
		}

		// loadPrefs needs m_pIAPIids already set to size and fill the state array.
		loadPrefs();
		m_pIAPPrices = new String[m_pIAPIids.length];
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		}
		m_bIsSandboxMode = isSandboxMode;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
			Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
			Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		}

		// Each response is handled on a fresh AsyncTask, so doInBackground runs off the UI thread.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "onItemDataResponse recieved");
			Log.v(TAG, "ItemDataRequestStatus " + itemDataResponse.getItemDataRequestStatus());
			Log.v(TAG, "ItemDataRequestId " + itemDataResponse.getRequestId());
		}

		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "onPurchaseResponse recieved");
			Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		}

		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
			Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		}
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			final ItemDataResponse response = params[0];

			switch (response.getItemDataRequestStatus()) {
			// No break: after logging the unavailable SKUs, control falls into SUCCESSFUL so the
			// available items are still processed.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Skus that you can not purchase will be here.
				if (AppConfigGame.debugging) {
					for (String sku : response.getUnavailableSkus()) {
						Log.v(TAG, "Unavailable SKU:" + sku);
					}
				}
			case SUCCESSFUL:
				final Map<String, Item> items = response.getItemData();
				for (String key : items.keySet()) {
					final Item item = items.get(key);
					if (AppConfigGame.debugging) {
						Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription()));
					}
					// Matches by SKU to find the index; with ids ["a","b"] and an item whose SKU
					// is "b", the price goes to m_pIAPPrices[1] and the details to product 1.
					for (int j = 0; j < m_pIAPIids.length; j++) {
						if (item.getSku().equals(m_pIAPIids[j])) {
							m_pIAPPrices[j] = new String(item.getPrice());

							// Save per product data
							if (m_bIAPManager) {
								IAPManager.getProducts().get(j).SetDetails(item.getTitle(), item.getDescription(), item.getPrice());
								// Skips the IAPManagerMain writes below, so only one manager
								// receives the details.
								continue;
							}
							final IAPManagerMain.IAPProductData product = IAPManagerMain.PRODUCTS.get(j);
							product.title = item.getTitle();
							product.description = item.getDescription();
							product.price = item.getPrice();
						}
					}
				}
				break;
			default:
				break;
			}

			// Dumps IAPManagerMain.PRODUCTS whichever manager is in use.
			if (AppConfigGame.debugging) {
				// Log result
				IAPManagerMain.IAPProductData product;
				for (int i = 0; i < IAPManagerMain.PRODUCTS.size(); i++) {
					product = IAPManagerMain.PRODUCTS.get(i);
					Log.v(TAG, "PRODUCTS[" + i + "].id=" + product.id);
					Log.v(TAG, "PRODUCTS[" + i + "].reduces_is=" + product.reduced_id);
					Log.v(TAG, "PRODUCTS[" + i + "].title=" + product.title);
					Log.v(TAG, "PRODUCTS[" + i + "].descriptions=" + product.description);
					Log.v(TAG, "PRODUCTS[" + i + "].price=" + product.price);
				}
			}
			return null;
		}
	}

	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		/**
		 * @return true if it is a valid user, else false
		 */
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {

			final GetUserIdResponse getUserIdResponse = params[0];

			// On failure the current user is left unchanged and no purchase updates are requested.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

				final String currentUser = getUserIdResponse.getUserId();
				setCurrentUser(currentUser);
				return true;
			} else {
				if (AppConfigGame.debugging) {
					Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean validUser) {
			super.onPostExecute(validUser);

			// onPostExecute runs on the UI thread, and only after the user id has been stored.
			if (validUser) {

				// Resume purchase updates from the offset stored for this user
				final Context context = m_pMainActivity.getApplicationContext();
		    	final SharedPreferences prefs = context.getSharedPreferences( getCurrentUser(), Activity.MODE_PRIVATE );
				// With no stored offset the request starts from Offset.BEGINNING, replaying the
				// user's whole purchase history.
				final Offset offset = Offset.fromString( prefs.getString( OFFSET, Offset.BEGINNING.toString()));
				
				PurchasingManager.initiatePurchaseUpdatesRequest(offset); 
			}
		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			final String currentUser = getCurrentUser();
			// If no user is set yet, equals returns false, so the first purchase response also
			// sets the user and triggers an updates request.
			if (!purchaseResponse.getUserId().equals(currentUser)) {

				// Different user has logged in, request purchase updates for that user
				setCurrentUser(purchaseResponse.getUserId());

		    	final SharedPreferences prefs = m_pMainActivity.getSharedPreferences( getCurrentUser(), Activity.MODE_PRIVATE );
		    	final Offset offset = Offset.fromString( prefs.getString( OFFSET, Offset.BEGINNING.toString() ) );

				PurchasingManager.initiatePurchaseUpdatesRequest (offset);
			}
			
			// Fetched after the possible user switch, so all writes below go to the response
			// user's file.
			final SharedPreferences settings = getSharedPreferencesForCurrentUser();
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			String key;
			
			switch (purchaseResponse.getPurchaseRequestStatus()) {

			case SUCCESSFUL:

				// Record the fact that this item has been purchased.
				final Receipt receipt = purchaseResponse.getReceipt();

				switch (receipt.getItemType()) {
				case CONSUMABLE:
					key = receipt.getSku();
					// Counts consumable purchases per SKU in the user file; a stored 3 becomes 4.
					int numClicks = settings.getInt(key, 0);
					editor.putInt(key, numClicks + 1);

					// So notify Manager that a product has been purchased.
					purchaseResponse(key, 2);

					// Consumables get state 2, which checkProductsState skips when re-reporting.
					m_pProducstState[getProductIndex(key)] = 2;
					savePrefs();
					break;

				case ENTITLED:
					key = receipt.getSku();
					editor.putBoolean(key, true);

					// So notify Manager that a product has been purchased.
					purchaseResponse(key, 2);

					// Entitlements get state 1, which checkProductsState later re-reports as 2.
					m_pProducstState[getProductIndex(key)] = 1;
					savePrefs();
					break;

				case SUBSCRIPTION:
					assert false;
					key = receipt.getSku();
					editor.putBoolean(key, true);
					// Records the subscription start time under START_DATE in the user file.
					editor.putLong(START_DATE, new Date().getTime());
					break;

				default:
					break;
				}

				// A single commit saves whichever per-user write the item type branch made.
				editor.commit();

				return true;

			case FAILED:
				// Purchase failed, so just alert the manager
				key = m_pAmazonRequestIds.get(purchaseResponse.getRequestId());
				purchaseResponse(key, 1);
				m_pProducstState[getProductIndex(key)] = 0;
				savePrefs();
				Log.v(TAG, "Failed purchase for request" + key);
				return false;

			case INVALID_SKU:
				// invalid product requested
				key = m_pAmazonRequestIds.get(purchaseResponse.getRequestId());
				purchaseResponse(key, 1);
				m_pProducstState[getProductIndex(key)] = 0;
				savePrefs();
				Log.v(TAG, "Invalid Sku for request " + key);
				return false;

			case ALREADY_ENTITLED:
				// The sku is looked up from the stored request id
				key = purchaseResponse.getRequestId();
				// The request id is replaced by the SKU that was stored for it.
				key = m_pAmazonRequestIds.get(key);

				editor.putBoolean(key, true);
				editor.commit();
				purchaseResponse(key, 2);
				m_pProducstState[getProductIndex(key)] = 1;
				savePrefs();
				return true;
			}

			// Any other status changes nothing.
			return false;
		}
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			String myId = getCurrentUser();

			// Updates addressed to another user are ignored entirely.
			if (purchaseUpdatesResponse.getUserId().equals(myId)) {
				// the following skus have been revoked so remove the entitlements from the user
				String key;
				// Revocations are applied before the status is checked, so they take effect even
				// when the status is FAILED.
				for (String revokedSku : purchaseUpdatesResponse.getRevokedSkus()) {
					if (AppConfigGame.debugging) {
						Log.v(TAG, "Revoked Sku:" + revokedSku);
					}
					// remove entitlement from the user and notify the manager
					key = revokedSku;

					// Reports 3 for revoked SKUs, sets the state to 0 and clears the per-user
					// flag.
					purchaseResponse(key, 3);
					m_pProducstState[getProductIndex(key)] = 0;
					editor.putBoolean(key, false);
					editor.commit();
				}

				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:

					Date latestStartDate = null;

					SubscriptionPeriod latestSubscriptionPeriod = null;
					LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();

					for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						key = receipt.getSku();

						switch (receipt.getItemType()) {
						case CONSUMABLE:
							// Consumables are not replayed here; their counts change only through
							// purchase responses.
							break;

						case ENTITLED:
							// give user entitlement
							purchaseResponse(key, 2);
							m_pProducstState[getProductIndex(key)] = 1;
							editor.putBoolean(key, true);
							editor.commit();
							break;

						case SUBSCRIPTION:
							assert  false;
							// track the most recent subscription periods
							final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
							final Date startDate = subscriptionPeriod.getStartDate();

							// Keeps only the periods with the latest start date; for start dates
							// D1 < D2 < D2 the list ends up holding the two D2 periods.
							if (latestStartDate == null || startDate.after(latestStartDate)) {
								currentSubscriptionPeriods.clear();
								latestStartDate = startDate;
								latestSubscriptionPeriod = subscriptionPeriod;
								currentSubscriptionPeriods.add(latestSubscriptionPeriod);
							}
							else if (startDate.equals(latestStartDate)) {
								currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
							}
							break;
						}
					}

					// Runs only when some subscription receipt was seen. "sub" is true only if
					// every period in the latest group has no end date.
					if (latestSubscriptionPeriod != null) {
						boolean hasSubscription = true;
						for (SubscriptionPeriod period: currentSubscriptionPeriods) {
							if (period.getEndDate() != null) {
								hasSubscription = false;
								break;
							}
						}
						editor.putBoolean("sub", hasSubscription);
						editor.commit();
					}

					// The product states are saved with the offset, so a restart that resumes past
					// these records still knows what they granted or revoked.
					savePrefs();

					// The offset is stored before paging, so a restart resumes after the records
					// already applied.
					final Offset newOffset = purchaseUpdatesResponse.getOffset();
					editor.putString(OFFSET, newOffset.toString());
					editor.commit();

					// Each further page arrives as a new response and is handled by a new task
					// with the same logic.
					if (purchaseUpdatesResponse.isMore()) {
						if (AppConfigGame.debugging) {
							Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
						}
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset); 
					}

					return true;

				case FAILED:
					break;
				}
			}
			return false;
		}
	}

	private SharedPreferences getSharedPreferencesForCurrentUser() {
		// The preferences file name is the current user id.
		return m_pMainActivity.getSharedPreferences(m_pCurrentAmazonUser, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		// Returns a new editor on each call; its writes are kept only when that editor commits.
		return getSharedPreferencesForCurrentUser().edit();
	}

	// Request purchase
	public void MakeRequestPurchase(String id) {

		// In sandbox mode outside development builds, report the purchase as failed
		if (!AppConfigGame.developementBuild && m_bIsSandboxMode) {
			// No SDK request is made: the purchase is reported as 1 and the state reset to 0,
			// without calling savePrefs.
			purchaseResponse(id, 1);
			m_pProducstState[getProductIndex(id)] = 0;
			return;
		}

		// The SDK answers later through onPurchaseResponse; the returned request id is mapped to
		// the SKU so that receipt-less responses can be matched.
		final String requestId = PurchasingManager.initiatePurchaseRequest(id);
		storeRequestId(requestId, id);
	}

	//register Observers
	public void RegisterObserver() {
		// To support purchase notifications, call this method immediately after
		// you finish instantiating the obbserver.
		PurchasingManager.registerObserver(this);
	}

	public void UnregisterObserver() {
	}

	//get set current User
	String getCurrentUser() {
		return this.m_pCurrentAmazonUser;
	}

	void setCurrentUser(String userID) {
		this.m_pCurrentAmazonUser = userID;
	}

	//Access m_pAmazonRequestIds member
	void storeRequestId(String key, String value) {
		this.m_pAmazonRequestIds.put(key, value);
	}

	//Init GetUserID request
	void InitiateGetUserIdRequest() {
		// The reply arrives in onGetUserIdResponse, which goes on to request purchase updates.
		PurchasingManager.initiateGetUserIdRequest();
	}

	// Manage Preferences
	public void loadPrefs() {
		final SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_AMAZON_PREFS,
				Context.MODE_PRIVATE);
		if (settings != null && m_pIAPIids != null) {
			if (m_pProducstState == null) {
				// Allocated only once, sized to the list loaded at that time.
				m_pProducstState = new int[m_pIAPIids.length];
			}

			for (int i = 0; i < m_pIAPIids.length; i++) {
				// Products never saved default to state 0.
				m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
			}
		}
	}

	public void savePrefs() {
		final SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_AMAZON_PREFS,
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor spEdit = settings.edit();

			if (m_pIAPIids != null) {
				for (int i = 0; i < m_pIAPIids.length; i++) {
					// Persists every state keyed by its SKU; each update path calls this after
					// changing states.
					spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
				}
			}
			spEdit.commit();
		}
	}

	// Helper
	private int getProductIndex(String id) {
		// Returns the first matching index, or -1 when the id is not in the list.
		int iapId = -1;
		for (int i = 0; i < m_pIAPIids.length; i++) {
			if (id.equals(m_pIAPIids[i])) {
				iapId = i;
				break;
			}
		}
		return iapId;
	}

	public void checkProductsState() {
		for (int i = 0; i < m_pIAPIids.length; i++) {
			// Consumables (state 2) are skipped; state 1 is reported as 2 and state 0 as 3, so a
			// saved [1,0,2] reports 2, then 3, and nothing for the third product.
			if (m_pProducstState[i] != 2) {
				if (AppConfigGame.debugging) {
					Log.v(TAG, "checkProductsState() : m_pProducstState[" + i + "] = " + m_pProducstState[i]);
				}
				purchaseResponse(m_pIAPIids[i], m_pProducstState[i] == 1 ? 2 : 3);
			}
		}
	}

	public void getPricingInfo() {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "getPricingInfo()");
		}
		if (m_bIAPManager) {
			// Hands over the array itself; prices missing from item data are null.
			IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
		} else {
			IAPManagerMain.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
		}
	}

	/**
	 * Sends the result to the manager chosen at construction.
	 */
	private void purchaseResponse(String productId, int state) {
		if (m_bIAPManager) {
			IAPManager.PurchaseResponse(productId, state);
		} else {
			IAPManagerMain.PurchaseResponse(productId, state);
		}
	}

	/**
	 * Static, so it uses the list from the most recent Initialize; the reply arrives in
	 * onItemDataResponse, which fills prices and product details.
	 */
	public static void initProductInfos() {
		if (AppConfigGame.debugging) {
			Log.v(TAG, "initProductInfos()");
		}
		// The set removes duplicate SKUs before the request is sent.
		final Set<String> iapList = new HashSet<String>();
		for (int i = 0; i < m_pIAPIids.length; i++) {
			iapList.add(m_pIAPIids[i]);
		}
		PurchasingManager.initiateItemDataRequest(iapList);
	}
}

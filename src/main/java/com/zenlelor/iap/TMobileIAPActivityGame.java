/*
 * Talks to the billing portal for in-app products. It builds signed HTTP GET requests for the
 * validate, price and purchase addresses, parses the plain-text replies and reports the results to
 * IAPManagerMain. Initialize must run first: it takes the product ids and the MRC and full-game
 * indexes from IAPManagerMain and loads cached state from SharedPreferences. The pricing,
 * description and purchase methods show a progress overlay through layoutHandler, run their
 * request on the calling thread, and then either show a result screen or remove the overlay.
 * Product states, the full-game flag and the MRC grace count are shared statics, saved by
 * savePrefs so that ValidateMRC can fall back on them when the network is down.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TMobileIAPActivityGame
{
    private static final String TAG = "FMK_3PG";
    /**
     * Number of launches allowed without a reachable validation server once the MRC has been
     * confirmed. A successful check or purchase sets fmk_tmob_mrcGraceRun to 3, and ValidateMRC
     * spends one per offline launch, so offline launches 1 to 3 start the game and the 4th shows
     * the retry screen.
     */
    private static final int TOTAL_GRACE_RUN_NUMBER = 3;
    private static final int IAP_BOUGHT = 1;
    private static final int IAP_NOT_BOUGHT = 0;
    
    /**
     * Texts for the verify screen, handed to VerifyScreenActivityGame in startMrcScreen, and for
     * the overlay built by startProgressScreen and changed by the result screens.
     */
    private static final String MRCVerifyText = "Retrieving information...Please make sure you are connected to the T-Mobile Network and have wireless service.";
    private static final String MRCErrorText = "Please make sure you are connected to the T-Mobile Network and have wireless service. Subscription verification requires network coverage. Please enjoy this demo until coverage returns.";
    private static final String connectingText = "Connecting to T-Mobile Network...";
    private static final String purchaseSuccessText = "Purchase successful! Thank you for the purchase!";
    private static final String purchaseFailedText = "Purchase failed!";
    private static final String noNetText = "Please make sure you are connected to the T-Mobile Network and have wireless service.";

    /**
     * Request parameter name, validation response marker and the salt used when signing requests
     */
    static final String iid = "iid";
    /**
     * Appended to "status" to build the markers that checkProductsState and checkAlreadyBought
     * search for, such as "status=valid\n" for the first product and "status=valid2\n" for the
     * third.
     */
    static final String valid = "=valid";
    /**
     * Added to the end of every string hashed by md5 for the sig parameter, after the query text
     * and the optional MSISDN.
     */
    static final String tmo_salt = "YOUR_TMO_SALT";
    
    /**
     * Web addresses used to access the Portal
     */
    static final String url_tmobile_3pg_validate = "http://iap-gateway.example/qpassportal_tmobile/client/validate/";
    /**
     * The validate address takes the iid list from getIidsListAsString. Both price addresses take
     * the iid_mrc and iid_otp list from getPricingIAPListAsString. Purchases use per-product URLs
     * returned by the price replies instead.
     */
    static final String url_tmobile_3pg_validate_iap = "http://iap-gateway.example/qpassportal_tmobile/client/validate_iap/";
    static final String url_tmobile_3pg_price = "http://iap-gateway.example/qpassportal_tmobile/client/price.php";
    static final String url_tmobile_3pg_price_iap = "http://iap-gateway.example/qpassportal_tmobile/client/price_iap.php";
    
    /**
     * Preferences used to save purchase and subscription state
     */
    private static String FMK_TMOB_PREFS = "FMK_PREFS";
    /**
     * Keys inside the FMK_PREFS file. Next to these, savePrefs stores one int per product, using
     * the product id itself as the key.
     */
    private static String FMK_TMOB_IAP_FULL_KEY = "FMK_FULL";
    private static String FMK_TMOB_IAP_FULL_OTP_KEY = "FMK_FULL_OTP";
    private static String FMK_TMOB_MRC_GRACE_RUN_KEY = "FMK_FULL_MRC_GRACE_RUN";

    ////////////////////////////////// DEBUGGING //////////////////////////////////
    /**
     *  Default is true.  This will disable all of the System Dialogs. Turn to false to use the System Dialogs during development.
     */
    public static boolean DISABLE_SYSTEM_SCREENS = true;
    
    /**
     * These variables are used to emulate MSISDN variables during development. 
     */
    public static boolean USE_HC_MSISDN = false;
    /**
     * When USE_HC_MSISDN is true, requests use getHCMSISDN instead of the device line number, and
     * the first of these three flags that is set chooses the number.
     */
    public static boolean USE_HC_MSISDN_1 = false;
    public static boolean USE_HC_MSISDN_2 = false;
    public static boolean USE_HC_MSISDN_3 = true;
    
    /**
     * Hard Coded values to be used to emulate a customer.
     */
    public static String HC_MSISDN1 = "15550100001";
    public static String HC_MSISDN2 = "15550100002";
    public static String HC_MSISDN3 = "15550100003";
    ////////////////////////////////// DEBUGGING //////////////////////////////////

    static DefaultHttpClient mHTTPClient = null;
    /**
     * The client is created once by initConnection and shared by every request. getRequest is a
     * single HttpGet whose URI each method resets just before executing it, so all callers share
     * that one object.
     */
    static HttpGet getRequest = new HttpGet();
    
    /**
     * Positions of the MRC and full-game products inside m_pIAPIids, taken from IAPManagerMain in
     * Initialize. The MRC index decides the order of parameters in getPricingIAPListAsString and
     * of reply slots in setPricingInfo and setAllInfo.
     */
    static int 		m_nMRCIAPIndex = -1; //-1 if there is no MRC
    static int 		m_nFullGameIAPIndex = -1; //-1 if there is no Full OTP
    static String 	m_pMRCIid = null;
    static String[] m_pIAPIids = null;
    
    private int 	m_pTMobileGameId = -1;
    
    /**
     * Each flag is set on entry and cleared on exit of its method, so a second call returns at
     * once while one is running. m_bInConnection_Purchase also makes checkProductsState skip its
     * PurchaseResponse calls, and m_bInConnection_ValidateMRC lets it apply the grace count on a
     * network error.
     */
    static boolean 	m_bInConnection_ValidateMRC = false;
    static boolean 	m_bInConnection_Validate = false;
    static boolean 	m_bInConnection_Purchase = false;
    static boolean 	m_bInConnection_Pricing = false;
    static boolean 	m_bInConnection_GameDesc = false;
    static boolean  m_bInConnection_AllInfo = false;
    
    private String 	m_pApplicationDesc = null;

    /**
     * Parallel to m_pIAPIids: the URL and price of each product, filled by setPricingInfo or
     * setAllInfo. m_pProducstState holds 1 for bought and 0 otherwise, and is loaded from and
     * saved to preferences under each product id.
     */
    private String[]    m_pIAPURLs;
    private String[]    m_pIAPPrices;
    private int[]       m_pProducstState = null;
    
    /**
     * Whether the full game was bought as a One Time Purchase
     */
    static boolean  fmk_tmob_bought_otp_full = false;
    
    /**
     * These values keep track of the status of Monthly Recurring Charges 
     */
    static int     fmk_tmob_mrcGraceRun = -1;
    /**
     * fmk_tmob_mrcGraceRun is -1 when no MRC has been confirmed, 3 after a confirmed subscription,
     * and counts down on each offline launch. m_bNetworkErrorOnValidate is set by
     * checkProductsState and read by ValidateMRC right after. m_nPricing_counter is the read
     * position that ONLINE_nextToken advances.
     */
    private static boolean m_bNetworkErrorOnValidate = false;
    private static int m_nPricing_counter = 0;
    
    /**
     * Instance of the activity used to save preferences, store instances of the activity, gain access to resources
     */
    private static Activity m_pMainActivity;
    
    /**
     * Instance of the Class that represents the MRC Screen which is a separate activity
     */
    static VerifyScreenActivityGame verifyActivity = null;
    
    /**
     * This variable will prevent the plugin from having concurrent access from multiple network calls at the same time
     */
    private static boolean m_bManagerBusy = false;
    
    /**
     * Overlay views are built once by startProgressScreen and then reused. setMainLayout must be
     * called before any overlay is shown, and layoutHandler runs all posted view changes on the
     * thread that called Initialize.
     */
    private RelativeLayout mainActivityLayout = null;
    private RelativeLayout tmobLayout = null;
    private ProgressBar tmobProgressBar = null;
    private TextView tmobTextView = null;
    private Button tmobButton = null;
    private Handler layoutHandler = null;
    
    /**
     * @param act Activity passed into the function by the creating class, to maintain reference to the Activity class calling the plugin
     */
    void Initialize(Activity act) {    	
		// The activity is kept in a static field, so preference access and view creation work from
		// any instance. new Handler() binds to the looper of the calling thread, so that thread
		// needs a looper.
		m_pMainActivity = act;
		layoutHandler = new Handler();
		
		/**
		* Populate the variables used during the MRC verification process
		*/
    	m_nMRCIAPIndex =  com.zenlelor.iap.IAPManagerMain.getMRCIAPIndex();
    	m_nFullGameIAPIndex = IAPManagerMain.getFullGameIAPIndex();
		m_pTMobileGameId = IAPManagerMain.getTMobileGameId();
		m_pIAPIids = com.zenlelor.iap.IAPManagerMain.getIAPList();
		
		// Without a product list the market is switched off, and the arrays and cached state stay
		// unset, although the network methods below index m_pIAPIids.
		if (m_pIAPIids == null) {
			AppConfigGame.DISABLE_MARKET = true;
		}
		else {
			// loadPrefs also allocates m_pProducstState, which savePrefs and checkProductsState
			// index by product position.
			loadPrefs();
			
			m_pIAPURLs = new String[m_pIAPIids.length];
		    m_pIAPPrices = new String[m_pIAPIids.length];
		}
	}
    
    public void startMrcScreen() {
    	if(AppConfigGame.debugging) Log.d(TAG, "startMrcScreen()");
    	
    	/**
    	 * With an MRC product the verify screen is shown first, otherwise validation runs directly
    	 */
    	if(m_nMRCIAPIndex != -1) {
    		if(AppConfigGame.debugging) Log.d(TAG, "startMrcScreen() mrcIndex != -1");
        	
    		// The verify screen receives its texts and this manager through its static fields
    		// before it is started.
    		VerifyScreenActivityGame.m_pVerifyingString = MRCVerifyText;
            VerifyScreenActivityGame.m_pRetryString = MRCErrorText;
            VerifyScreenActivityGame.m_pTMobileManager = this;
            
            // A background thread waits one second and then starts the verify activity from the
            // stored main activity; a failed sleep is ignored and the start goes ahead.
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        Thread.sleep( 1000 );
                    }
                    catch ( Exception e ) {
                    }

                    Intent newVerifyIntent = new Intent(m_pMainActivity, VerifyScreenActivityGame.class);
                    if(AppConfigGame.debugging) Log.d(TAG, "StartActivity Verify!");
                    m_pMainActivity.startActivity(newVerifyIntent);
                }
                }).start();
        }
        else {
            // Without an MRC product no verify screen is opened and validation runs at once on the
            // calling thread.
            ValidateMRC();
        }
    }
    
    /**
     * Validates the products state. If the check failed on the network while an MRC product exists,
     * the game still starts when the full game was bought or grace runs remain; otherwise the
     * verify screen switches to its retry screen. In all other cases the game starts.
     */
    public void ValidateMRC()
    {
    	if(AppConfigGame.debugging) Log.d(TAG, "ValidateMRC()");
    	
    	m_bInConnection_ValidateMRC = true;
    	
    	// Reloads the grace count, the full-game flag and the states from storage, so the fallback
    	// below uses the persisted values even after a restart.
    	loadPrefs();

        // checkProductsState refreshes the states and sets m_bNetworkErrorOnValidate. Only an
        // empty reply with an MRC product reaches the fallback below. A reply that marks the
        // subscription invalid still starts the game through the else branch, after
        // checkProductsState has reported it.
        checkProductsState();
        if (m_nMRCIAPIndex != -1 && m_bNetworkErrorOnValidate) {
        	if(AppConfigGame.debugging) Log.d(TAG, "ValidateMRC()  MRC present");
        	
        	if (fmk_tmob_bought_otp_full) {
        		if(AppConfigGame.debugging) 
        			Log.d(TAG, "ValidateMRC()  fmk_tmob_bought_otp_full => PurchaseReseponse(PURCHASED)");
        		
        		verifyActivity.finish();
        		IAPManagerMain.m_bTMobileStartGameUpdate = true;
        		m_bInConnection_ValidateMRC = false;
        		return;
        	}
        	
        	if (fmk_tmob_mrcGraceRun > 0) {
        		if(AppConfigGame.debugging) 
        			Log.d(TAG, "ValidateMRC()  fmk_tmob_mrcGraceRun > 0 => PurchaseReseponse(PURCHASED) : GR=" + fmk_tmob_mrcGraceRun);
        		
        		// Example: a stored count of 3 becomes 2 and is saved before the game starts. With
        		// counts 3, 2 and 1 three offline launches start the game, and at 0 the retry
        		// screen follows.
        		fmk_tmob_mrcGraceRun--;
        		savePrefs();
        		
        		verifyActivity.finish();
        		IAPManagerMain.m_bTMobileStartGameUpdate = true; //Start the game
        		m_bInConnection_ValidateMRC = false;
        		return;
        	}
        	
        	if(AppConfigGame.debugging) Log.d(TAG, "ValidateMRC()  setSecondScreen()");
        	
        	// Saves the state that checkProductsState set for the MRC product, then switches the
        	// verify screen to its retry view. The game is not started on this path.
        	savePrefs();
        	verifyActivity.setSecondScreen();
        }
        else {
        	if (verifyActivity != null) // no verify screen without an MRC product
        		verifyActivity.finish();
        	IAPManagerMain.m_bTMobileStartGameUpdate = true; //Start the game
        }
        
        // Clears the flag for the retry path and the else path; the two early returns above clear
        // it themselves.
        m_bInConnection_ValidateMRC = false;
    }
    
    public void getAllTMobileInfo()
    {
    	// Skips the request while another call's overlay is up. m_bInConnection_AllInfo below
    	// covers the time before the posted runnable sets m_bManagerBusy.
    	if (m_bManagerBusy)
    		return;
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");    	
    	if(AppConfigGame.debugging) Log.d(TAG, "###########     getAllTMobileInfo()    ###################################");
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");
    	
    	if(m_bInConnection_AllInfo)
    		return;
    	
    	startProgressScreen();
    	
    	m_bInConnection_AllInfo = true;
    	String out = "";
    	String msisdn = "";
    	////////////////////////////////// 1. Building the HTTP request url //////////////////////////////////
    	////////////////////////////////// Building preliminary part of url
    	String request_url = url_tmobile_3pg_price;
    	// Example with game id 7 and products a, b and c, where b is the MRC:
    	// price.php?game_id=7&iid_mrc=b&iid_otp=a&iid_otp1=c, followed by &MSISDN=…&sig=… or just
    	// &sig=….
    	request_url += "?game_id=" + m_pTMobileGameId;
    	request_url += getPricingIAPListAsString();
    	
    	////////////////////////////////// Adding MSISDN. if we can get it!
    	String sig;
    	try
    	{
	    	// A failure while reading the line number is printed and leaves msisdn empty, which
	    	// selects the branch without a number. A null result is caught by the check below.
	    	TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (USE_HC_MSISDN == false)
	    		msisdn = mTelephonyManager.getLine1Number();
	    	else
	    		msisdn = getHCMSISDN();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if(msisdn != null && !msisdn.equalsIgnoreCase(""))
    	{
    		// The signature is the md5 hex of the query text without its leading '?', plus the
    		// MSISDN and the salt. The hashed string must therefore list the same parameters in
    		// the same order as the URL.
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
    		request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
    	}
    	else
    	{
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() +  tmo_salt);
    		request_url += "&sig=" + sig;
    	}
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    getAllTMobileInfo(): request_url = " + request_url + "#######################"); 
        
    	initConnection();

    	try {
    		getRequest.setURI(new URI(request_url));
    		
    		// Runs synchronously on the calling thread, bounded by the 10-second connect and read
    		// timeouts set in initConnection. Any exception, a timeout included, leaves out empty,
    		// which is handled below as a network error.
    		HttpResponse resp = mHTTPClient.execute(getRequest);
        	
        	if(AppConfigGame.debugging) 
        		Log.d(TAG, "#########    getAllTMobileInfo(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode()); 
        	
        	if(resp.getStatusLine().getStatusCode() == 200) { // request succeeded, read the response body
        		InputStream in = resp.getEntity().getContent();
        		
        		// Reads into a fixed 2048-byte buffer until read returns -1. Once the buffer is
        		// full the remaining length is 0, read returns 0 and the loop ends, so longer
        		// bodies are cut at 2048 bytes.
        		byte result[] = new byte[2048];
        		int offset = 0, wassize = 0;
        		do {        			
        			offset += wassize;
        	        wassize = in.read(result, offset, result.length-offset);
                } while (wassize > 0);
        		
        		for(int j=0; j<offset; ++j) {
        			if(Integer.toHexString(result[j] & 0xFF).length() == 1)
        				out += "0";
        			out += Integer.toHexString(result[j] & 0xFF);
        			out += " ";
        		}
        		
        		out = "";
        		// Each byte becomes one char without charset decoding, giving the text that the
        		// checks and the parser below work on.
        		for(int j=0; j<offset; ++j)
        			out += (char) result[j];
        	}
    	}
        catch(Exception e) {
        	Log.d(TAG, "HTTP e:" + e.toString());
        }
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    getAllTMobileInfo(): out = " + out + "#############"); 
    	
    	// There are three outcomes. An empty body (no 200 reply, an exception or no data) is a
    	// network error, and a body containing "Failure" is a server refusal; both report
    	// callIAPWithNetworkError. Anything else is parsed.
    	if(out.length() == 0)
    	{
        	if(AppConfigGame.debugging) Log.d(TAG, "#########    getAllTMobileInfo(): NETWORK ERROR"); 
        	// When DISABLE_SYSTEM_SCREENS is true, each result branch calls processOkPressed
        	// instead of a message screen, so the overlay goes away as soon as the request ends.
        	if (DISABLE_SYSTEM_SCREENS == false) {
        		setNetworkErrorScreen();
        	}
        	else {
        		processOkPressed();
        	}	
    		IAPManagerMain.callIAPWithNetworkError();  

    	}
    	else if(out.contains("Failure"))
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    getAllTMobileInfo(): Failed"); 
    		if (DISABLE_SYSTEM_SCREENS == false)
    			setNetworkErrorScreen();
    		else
    			processOkPressed();
    		IAPManagerMain.callIAPWithNetworkError();  

    	}
    	else
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    getAllTMobileInfo(): Successful"); 
    		
			// ONLINE_parseResponseValues splits the reply into 2*(2n+1) slots for n products, and
			// setAllInfo reads prices, the description and URLs from slot 2n+1 onwards.
			String[] tmo_res_values = ONLINE_parseResponseValues(out);
			setAllInfo(tmo_res_values);
			// A description of one character or less counts as a failure. On success the overlay
			// is removed and the prices and description go to IAPManagerMain.
			if (m_pApplicationDesc != null && m_pApplicationDesc.length() <= 1 /*NULL*/){
	    		if (DISABLE_SYSTEM_SCREENS == false)
	    			setNetworkErrorScreen();
	    		else
	    			processOkPressed();
	    		IAPManagerMain.callIAPWithNetworkError();
			}
			else {		         
	            processOkPressed();
	            IAPManagerMain.setIAPPricesAndApplicationDesc(m_pIAPPrices, m_pApplicationDesc);	        		        	
			}
    		
    		
    	}
    	
    	m_bInConnection_AllInfo = false;
    }
    
    /**
     * Sends the same price.php request as getAllTMobileInfo and checks the reply the same way, but
     * keeps only the description. IAPManagerMain receives null prices, and a separate
     * in-connection flag guards re-entry.
     */
    public void getGameDescription()
    {
    	if (m_bManagerBusy)
    		return;
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");    	
    	if(AppConfigGame.debugging) Log.d(TAG, "###########     getGameDescription()    ###################################");
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");
    	
    	if(m_bInConnection_GameDesc)
    		return;
    	
    	startProgressScreen();
    	
    	m_bInConnection_GameDesc = true;
    	String out = "";
    	String msisdn = "";
    	////////////////////////////////// 1. Building the HTTP request url //////////////////////////////////
    	////////////////////////////////// Building preliminary part of url
    	String request_url = url_tmobile_3pg_price;
    	request_url += "?game_id=" + m_pTMobileGameId;
    	request_url += getPricingIAPListAsString();
    	
    	////////////////////////////////// Adding MSISDN. if we can get it!
    	String sig;
    	try
    	{
	    	TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (USE_HC_MSISDN == false)
	    		msisdn = mTelephonyManager.getLine1Number();
	    	else
	    		msisdn = getHCMSISDN();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if(msisdn != null && !msisdn.equalsIgnoreCase(""))
    	{
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
    		request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
    	}
    	else
    	{
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() +  tmo_salt);
    		request_url += "&sig=" + sig;
    	}
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    getGameDescription(): request_url = " + request_url + "#######################"); 
        
    	initConnection();

    	try {
    		getRequest.setURI(new URI(request_url));
    		
    		HttpResponse resp = mHTTPClient.execute(getRequest);
        	
        	if(AppConfigGame.debugging) 
        		Log.d(TAG, "#########    getGameDescription(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode()); 
        	
        	if(resp.getStatusLine().getStatusCode() == 200) { // request succeeded, read the response body
        		InputStream in = resp.getEntity().getContent();
        		
        		byte result[] = new byte[2048];
        		int offset = 0, wassize = 0;
        		do {        			
        			offset += wassize;
        	        wassize = in.read(result, offset, result.length-offset);
                } while (wassize > 0);
        		
        		for(int j=0; j<offset; ++j) {
        			if(Integer.toHexString(result[j] & 0xFF).length() == 1)
        				out += "0";
        			out += Integer.toHexString(result[j] & 0xFF);
        			out += " ";
        		}
        		
        		out = "";
        		for(int j=0; j<offset; ++j)
        			out += (char) result[j];
        	}
    	}
        catch(Exception e) {
        	Log.d(TAG, "HTTP e:" + e.toString());
        }
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    getGameDescription(): out = " + out + "#############"); 
    	
    	if(out.length() == 0)
    	{
        	if(AppConfigGame.debugging) Log.d(TAG, "#########    getGameDescription(): NETWORK ERROR"); 
        	if (DISABLE_SYSTEM_SCREENS == false) {
        		setNetworkErrorScreen();
        	}
        	else {
        		processOkPressed();
        	}        	
    		IAPManagerMain.callIAPWithNetworkError();  
    	}
    	else if(out.contains("Failure"))
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    getGameDescription(): Failed"); 
    		if (DISABLE_SYSTEM_SCREENS == false)
    			setNetworkErrorScreen();
    		else
    			processOkPressed();
    		IAPManagerMain.callIAPWithNetworkError();  
    	}
    	else
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    getGameDescription(): Successful"); 
    		
			String[] tmo_res_values = ONLINE_parseResponseValues(out);
			// setGameDescriptionInfo counts past the leading 2n+1 slots and the price slots to
			// reach the same description slot that setAllInfo reads.
			setGameDescriptionInfo(tmo_res_values);
			if (m_pApplicationDesc != null && m_pApplicationDesc.length() <= 1 /*NULL*/){
	    		if (DISABLE_SYSTEM_SCREENS == false)
	    			setNetworkErrorScreen();
	    		else
	    			processOkPressed();
	    		IAPManagerMain.callIAPWithNetworkError();
			}
			else {		         
	            processOkPressed();
	            IAPManagerMain.setIAPPricesAndApplicationDesc(null, m_pApplicationDesc);	        		        	
			}
    		
    		
    	}
    	
    	m_bInConnection_GameDesc = false;
    }
    
    ///////////////////////////////// PRICING /////////////////////////////////
    /**
     * This function is used to get the price and url of all the products configured on TMO 3PG system
     */
    public void getPricingInfo() {
    	if (m_bManagerBusy)
    		return;
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");    	
    	if(AppConfigGame.debugging) Log.d(TAG, "###########     getPricingInfo()    ###################################");
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");
    	
    	if(m_bInConnection_Pricing)
    		return;
    	
    	startProgressScreen();
    	
    	m_bInConnection_Pricing = true;
    	String out = "";
    	String msisdn = "";
    	////////////////////////////////// 1. Building the HTTP request url //////////////////////////////////
    	////////////////////////////////// Building preliminary part of url
    	String request_url = url_tmobile_3pg_price_iap;
    	// Uses price_iap.php, whose reply setPricingInfo reads as one price and URL pair per
    	// product, with the MRC pair first.
    	request_url += "?game_id=" + m_pTMobileGameId;
    	request_url += getPricingIAPListAsString();
    	
    	////////////////////////////////// Adding MSISDN. if we can get it!
    	String sig;
    	try
    	{
	    	TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (USE_HC_MSISDN == false)
	    		msisdn = mTelephonyManager.getLine1Number();
	    	else
	    		msisdn = getHCMSISDN();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	if(msisdn != null && !msisdn.equalsIgnoreCase(""))
    	{
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
    		request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
    	}
    	else
    	{
    		sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() +  tmo_salt);
    		request_url += "&sig=" + sig;
    	}
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): request_url = " + request_url + "#######################"); 
        
    	initConnection();

    	try {
    		getRequest.setURI(new URI(request_url));
    		
    		HttpResponse resp = mHTTPClient.execute(getRequest);
        	
        	if(AppConfigGame.debugging) 
        		Log.d(TAG, "#########    pricing(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode()); 
        	
        	if(resp.getStatusLine().getStatusCode() == 200) { // request succeeded, read the response body
        		InputStream in = resp.getEntity().getContent();
        		
        		byte result[] = new byte[2048];
        		int offset = 0, wassize = 0;
        		do {        			
        			offset += wassize;
        	        wassize = in.read(result, offset, result.length-offset);
                } while (wassize > 0);
        		
        		for(int j=0; j<offset; ++j) {
        			if(Integer.toHexString(result[j] & 0xFF).length() == 1)
        				out += "0";
        			out += Integer.toHexString(result[j] & 0xFF);
        			out += " ";
        		}
        		
        		out = "";
        		for(int j=0; j<offset; ++j)
        			out += (char) result[j];
        	}
    	}
        catch(Exception e) {
        	Log.d(TAG, "HTTP e:" + e.toString());
        }
    	
    	if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): out = " + out + "#############"); 
    	
    	if(out.length() == 0)
    	{
        	if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): NETWORK ERROR"); 
        	if (DISABLE_SYSTEM_SCREENS == false) {
        		setNetworkErrorScreen();
        	}
        	else {
        		processOkPressed();
        	}        	
    		IAPManagerMain.callIAPWithNetworkError();  
    	}
    	else if(out.contains("Failure"))
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): Failed"); 
    		if (DISABLE_SYSTEM_SCREENS == false)
    			setNetworkErrorScreen();
    		else
    			processOkPressed();
    		IAPManagerMain.callIAPWithNetworkError();  
    	}
    	else
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): Successful"); 
    		String[] tmo_res_values = ONLINE_parseResponseValues(out);
    		setPricingInfo(tmo_res_values);
    		
    		if(AppConfigGame.debugging) {
	    		for (int t=0; t<m_pIAPURLs.length; t++) {
	    			Log.d(TAG, "m_pIAPURLs[" + t + "]= " + m_pIAPURLs[t] + "\n"); 
	    		}
	    		
	    		for (int t=0; t<m_pIAPPrices.length; t++) {
	    			Log.d(TAG, "m_pIAPPrices[" + t + "]= " + m_pIAPPrices[t] + "\n");
	    		}
    		}
    		
    		// isPurchaseReady requires a non-empty price and URL for every product. A single
    		// missing pair fails the whole call, and IAPManagerMain then gets only the network
    		// error.
    		if(!isPurchaseReady()) {
    			if(AppConfigGame.debugging) Log.d(TAG, "#########    pricing(): if (!isPurchaseReady())");
    			if (DISABLE_SYSTEM_SCREENS == false)
    				setNetworkErrorScreen();
    			else
    				processOkPressed();
    			IAPManagerMain.callIAPWithNetworkError();  
    		}
    		else
    		{
    			processOkPressed();
    			// Passes the new prices with a null description.
    			IAPManagerMain.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
    		}
    	}
    	
    	m_bInConnection_Pricing = false;
    }
    
    /**
     * Buys productId through the URL from an earlier pricing call. It first asks the validate
     * service whether the product is already owned; otherwise it calls the product URL and maps a
     * Failure, Success or Pending reply to PurchaseResponse code 1 or 2. It ends with savePrefs,
     * so states and flags survive a restart.
     */
    public void MakeRequestPurchase(String productId) {
    	if (m_bManagerBusy)
    		return;
    	
    	// Loads the stored states first, so the updates below and the final savePrefs start from
    	// the persisted values.
    	loadPrefs();
    	
    	 if(AppConfigGame.debugging) Log.d(TAG, "################################################################");
         if(AppConfigGame.debugging) Log.d(TAG, "###########     purchase() iid = " + productId);
         if(AppConfigGame.debugging) Log.d(TAG, "################################################################");

         if(m_bInConnection_Purchase)
         	return;
         
         startProgressScreen();
         
         // Set before checkAlreadyBought, so that the checkProductsState run inside it updates
         // states without firing its own PurchaseResponse calls; this method reports the outcome
         // itself.
         m_bInConnection_Purchase = true;
         String out = "";
         String msisdn = "";
         
         int iapId = 0;
         int i;
         // Linear search that maps the product id string to its position in the parallel arrays.
         for (i=0; i<m_pIAPIids.length; ++i)
         {
        	 if (productId.equals(m_pIAPIids[i])) {
        		 iapId = i;
        		 break;
        	 }
         }
         
         // A validate reply that already marks this product valid counts as a recovered purchase:
         // it is reported with code 2 and stored as bought without calling the purchase URL. A
         // failed validate call returns "", so the purchase goes ahead.
         if (checkAlreadyBought(iapId) == true) {
        	 if(AppConfigGame.debugging) Log.d(TAG, "###########     purchase() testPurchase(iid) == true => RETURN (Purchase Recovered)");               
             m_bInConnection_Purchase = false;
             if (DISABLE_SYSTEM_SCREENS == false)
            	 setPurchaseSuccesScreen();
             else
            	 processOkPressed();
             IAPManagerMain.PurchaseResponse(productId, 2);
             m_pProducstState[iapId] = 1;
             savePrefs();
             
             return;
         }
         
         ////////////////////////////////// 1. Building the HTTP request url //////////////////////////////////
         ////////////////////////////////// Building preliminary part of url
         String request_url = m_pIAPURLs[iapId];
         
         ////////////////////////////////// Adding MSISDN. if we can get it!
         String sig;
         try
         {
        	 TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
         	 if (USE_HC_MSISDN == false)
         		 msisdn = mTelephonyManager.getLine1Number();
         	 else
         		 msisdn = getHCMSISDN();
         }
         catch(Exception e)
         {
        	 e.printStackTrace();
         }  
         
         // The purchase query holds only game_id and iid. The signature covers the same text
         // without '?', plus the MSISDN and the salt.
         request_url += "?game_id=" + m_pTMobileGameId + "&iid=" + productId;
         
         if(msisdn != null && !msisdn.equalsIgnoreCase(""))
     	{
     		sig = md5( "game_id=" + m_pTMobileGameId + "&iid=" + productId + "&MSISDN=" + msisdn + tmo_salt ) ;
     		request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
     	}
     	else
     	{
     		sig = md5( "game_id=" + m_pTMobileGameId + "&iid=" + productId + tmo_salt ) ;
     		request_url += "&sig=" + sig;
     	}
     	
     	if(AppConfigGame.debugging) Log.d(TAG, "###########     purchase() request_url = " + request_url + "###########"); 
         
     	initConnection();

     	try {
     		getRequest.setURI(new URI(request_url));
     		
     		HttpResponse resp = mHTTPClient.execute(getRequest);
         	
         	if(AppConfigGame.debugging) 
         		Log.d(TAG, "#########    purchase(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode()); 
         	
         	if(resp.getStatusLine().getStatusCode() == 200) { // request succeeded, read the response body
         		InputStream in = resp.getEntity().getContent();
         		
         		byte result[] = new byte[2048];
         		int offset = 0, wassize = 0;
         		do {        			
         			offset += wassize;
         	        wassize = in.read(result, offset, result.length-offset);
                 } while (wassize > 0);
         		
         		for(int j=0; j<offset; ++j) {
         			if(Integer.toHexString(result[j] & 0xFF).length() == 1)
         				out += "0";
         			out += Integer.toHexString(result[j] & 0xFF);
         			out += " ";
         		}
         		
         		out = "";
         		for(int j=0; j<offset; ++j)
         			out += (char) result[j];
         	}
     	}
         catch(Exception e) {
         	Log.d(TAG, "HTTP e:" + e.toString());
         }
     	
     	if(AppConfigGame.debugging) Log.d(TAG, "#########    purchase(): out = " + out + "#############"); 
     	
     	// On an empty reply both the network error and a failed purchase, code 1, are reported for
     	// productId.
     	if(out.length() == 0)
    	{
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    purchase(): NETWORK ERROR : Purchase Failed");
    		if (DISABLE_SYSTEM_SCREENS == false)
    			setNetworkErrorScreen();
    		else
    			processOkPressed();
    		IAPManagerMain.callIAPWithNetworkError(); 
    		IAPManagerMain.PurchaseResponse(productId, 1);   
    	}
    	else if(out.contains("Failure"))
    	{
    		// "Failure" is tested before "Success", so a reply containing both words is a failure.
    		// The reason after the first ':' is shown on screen or handed to IAPManagerMain.
    		if(AppConfigGame.debugging) Log.d(TAG, "#########    purchase(): Purchase Failed");
    		if (DISABLE_SYSTEM_SCREENS == false) {
    			setPurchaseFailedScreen(out);   
    		}	
			else {
				sendPurchaseFailedText(out);
				processOkPressed();
			}
			IAPManagerMain.PurchaseResponse(productId, 1);   
    	}
        else if (out.contains("Success"))
        {
			// A successful MRC purchase restores the full grace count of 3, and a full-game
			// purchase sets the one-time flag. Both are persisted by savePrefs below together with
			// the new product state.
			if (DISABLE_SYSTEM_SCREENS == false)
				setPurchaseSuccesScreen();
			else
				processOkPressed();
			IAPManagerMain.PurchaseResponse(productId, 2);
			m_pProducstState[iapId] = 1;
			
			if (iapId == m_nMRCIAPIndex)
				fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
			else if (iapId == m_nFullGameIAPIndex)
				fmk_tmob_bought_otp_full = true;
		}
		else if (out.contains("Pending"))
		{
			// Pending is reported like a failure, with code 1. No reason text is taken, because
			// the reason is extracted only from replies containing "Failure".
			if (DISABLE_SYSTEM_SCREENS == false) {
				setPurchaseFailedScreen(out);
			}
			else {
				sendPurchaseFailedText(out);
				processOkPressed();
			}
			IAPManagerMain.PurchaseResponse(productId, 1);
		}
        
        // A reply containing none of the three words reaches this point with no callback and no
        // screen change; the stored state is still saved and the flag cleared.
        savePrefs();
        
        m_bInConnection_Purchase = false;
        
        return;
    }
    
    ///////////////////////////////// VALIDATE /////////////////////////////////
    /**
     * Builds the list of external ids (iid) of all products, used to get the subscription status of the user
     */
    private String getIidsListAsString(boolean isForSig) {
    	// Needs at least one product, since index 0 is read unconditionally. Example with ids a, b
    	// and c: "?iid=a&iid1=b&iid2=c" for the URL and "iid=a&iid1=b&iid2=c" for the signature;
    	// numbering starts at 1 with the second id.
    	String returnValue = "?iid=" + m_pIAPIids[0];
    	if (isForSig)
    		returnValue = "iid=" + m_pIAPIids[0];
    	for(int i=1; i<m_pIAPIids.length; ++i)
    	{
    		returnValue += "&iid" + i + "=" + m_pIAPIids[i];
    	}
    	
    	return returnValue;
    }
    
    private String getPricingIAPListAsString() {
    	String returnValue = "";
    	// The MRC id goes first as iid_mrc and is skipped in the loop. The remaining ids are
    	// numbered from the second onwards. Example with a, b and c, where b is the MRC:
    	// "&iid_mrc=b&iid_otp=a&iid_otp1=c"; without an MRC: "&iid_otp=a&iid_otp1=b&iid_otp2=c".
    	if (m_nMRCIAPIndex != -1)
    		returnValue += "&iid_mrc=" + m_pIAPIids[m_nMRCIAPIndex];
    	int j = 0;
    	for(int i=0; i<m_pIAPIids.length; ++i)
    	{
    		if (i == m_nMRCIAPIndex)
    			continue;
    		returnValue += "&iid_otp";
    		if (j > 0)
    			returnValue +=  j;
    		++j;
    		returnValue += "=" + m_pIAPIids[i];
    	}
    	
    	return returnValue;
    }
    
    /**
     * Asks the validate service for every product's status in one request. It updates
     * m_pProducstState, the full-game flag and the MRC grace count, and reports each product to
     * IAPManagerMain unless a purchase is running. It returns the raw reply, or "" on a network
     * error or when a check is already running.
     */
    public String checkProductsState() {
    	if(AppConfigGame.debugging) Log.d(TAG, "################################################################");    	
        if(AppConfigGame.debugging) Log.d(TAG, "###########     checkProductsState()   ####################################");
        if(AppConfigGame.debugging) Log.d(TAG, "################################################################");
        
        String response = "";        
        String msisdn = "";
        if (m_bInConnection_Validate) {
        	 if(AppConfigGame.debugging) Log.d(TAG, "###########     checkProductsState() m_bInConnection_Validate ==>> RETURN  ####################################");
        	 return "";
        }
        
        m_bInConnection_Validate = true;
        // Build the url for the HTTP request
        String request_url = url_tmobile_3pg_validate;
        request_url += getIidsListAsString(false);
        
        String sig;
        try
        {
        	TelephonyManager mTelephonyManager = (TelephonyManager)m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        	if (USE_HC_MSISDN == false)
        		msisdn = mTelephonyManager.getLine1Number();
        	else
        		msisdn = getHCMSISDN();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        if(msisdn != null && !msisdn.equalsIgnoreCase(""))
		{
			sig = md5( getIidsListAsString(true) + "&MSISDN=" + msisdn + tmo_salt );
			request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
		}
		else
		{
			sig = md5( getIidsListAsString(true) + tmo_salt );
			request_url += "&sig=" + sig;
		}
        
        	
        if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): request_url = " + request_url + "#######################");
        
        initConnection();
        
		try {
		    getRequest.setURI(new URI(request_url));
		    HttpResponse resp = mHTTPClient.execute(getRequest);
                    
		    if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode());
		    
		    if(resp.getStatusLine().getStatusCode() == 200) { // request succeeded, read the response body
			InputStream in = resp.getEntity().getContent();
			
			// This reply is read into 256 bytes, so longer validate replies are cut at that
			// length.
			byte result[] = new byte[256];
			int offset = 0, wassize = 0;
			int i = 0;
			do {
			    offset += wassize;
			    wassize = in.read(result, offset, result.length-offset);
			} while (wassize > 0);
			
			for(i=0; i<offset; ++i) {
			    if(Integer.toHexString(result[i] & 0xFF).length() == 1)
				response += "0";
			    response += Integer.toHexString(result[i] & 0xFF);
			    response += " ";
			}
			
			response = "";
			for(i=0; i<offset; ++i)
			    response += (char) result[i];
		    }
		}
		catch(Exception e) {
			Log.d(TAG, "HTTP e:" + e.toString());
			
		}
                    
		if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): response = " + response + "#############");
		
		// Cleared on every completed call, so ValidateMRC sees only the result of this call.
		m_bNetworkErrorOnValidate = false;
		if(response.length() == 0) {
			if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR");
			m_bNetworkErrorOnValidate = true;
			
			// Offline, the cached states are reported instead: code 2 for state 1 and 3 otherwise,
			// and nothing at all during a purchase. During ValidateMRC the MRC state follows the
			// grace count: a count of 2 reports the MRC as bought, and 0 or -1 as not bought.
			if(!m_bInConnection_Purchase) {
				IAPManagerMain.callIAPWithNetworkError(); 

		        if (m_bInConnection_ValidateMRC && m_nMRCIAPIndex != -1) {
		        	if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR fmk_tmob_mrcGraceRun = " + fmk_tmob_mrcGraceRun);
		        	if (fmk_tmob_mrcGraceRun > 0)
		        		m_pProducstState[m_nMRCIAPIndex] = 1;
		        	else
		        		m_pProducstState[m_nMRCIAPIndex] = 0;
		        }

				int i = 0;
				for(i=0; i<m_pIAPIids.length; ++i) {
					IAPManagerMain.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i] == 1 ? 2 : 3);
				}
			}
		}
		else {
			int i = 0;
			for(i=0; i<m_pIAPIids.length; ++i) {
				// Marker for product i: "status=valid\n" for i 0 and "status=valid1\n" for i 1.
				// The trailing newline keeps the markers apart, so "status=valid1\n" does not
				// match a "status=valid12" line, and a last line without a newline matches
				// nothing.
				String tmp = "status"+ valid;
				if (i > 0)
					tmp +=  i;
				tmp += '\n';
				if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i = " + i + ", tmp = " + tmp + "|||||");
				// For products other than the MRC, a match marks the product bought (code 2) and a
				// miss marks it not bought (code 3, logged as refunded). For the full-game product
				// the one-time flag is set to match.
				if (i != m_nMRCIAPIndex) {
					if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex");
					if(response.contains(tmp)) {
					if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp)");
					if(!m_bInConnection_Purchase) {
						if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : (!m_bInConnection_Purchase) => PurchaseResponse(PURCHASED)");
						IAPManagerMain.PurchaseResponse(m_pIAPIids[i], 2);
						}
						
						m_pProducstState[i] = 1;
						if (i == m_nFullGameIAPIndex) {
							if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : fmk_tmob_bought_otp_full = true;");
							fmk_tmob_bought_otp_full = true;
						}
		            }
		            else {
		            	if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp))");
		    			if(!m_bInConnection_Purchase) {
		    				if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp)) : (!m_bInConnection_Purchase) => PurchaseResponse(REFUNDED)");
		    				IAPManagerMain.PurchaseResponse(m_pIAPIids[i], 3);
	    				}
		            	
		            	m_pProducstState[i] = 0;
		            	if (i == m_nFullGameIAPIndex)
		            		fmk_tmob_bought_otp_full = false;
		            }
				}
				else {
					// For the MRC product, a match restores the grace count to 3 and a miss sets
					// it to -1, so a later offline launch gets no grace runs.
					if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex :");
		            if(response.contains(tmp)) {
		            	if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : response.contains(tmp) => fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
		    			if(!m_bInConnection_Purchase) {
		    				if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(PURCHASED)");
		    				IAPManagerMain.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 2);
    					}
		    			
		            	m_pProducstState[i] = 1;
		            	if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
		            	fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
		            }
		            else {
		            	if(!m_bInConnection_Purchase) {
		            		if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(REFUNDED)");
		            		IAPManagerMain.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 3);
	    				}
		            	
		            	m_pProducstState[i] = 0;
		            	if(AppConfigGame.debugging) Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = -1;");
		            	fmk_tmob_mrcGraceRun = -1;
		            }
				}
			}
		}
		
		// Persists the states, the flag and the grace count after both the offline path and a
		// parsed reply.
		savePrefs();
                    
		m_bInConnection_Validate = false;
		
		return response;
    }
    
    /**
     * Creates the shared client only on first use. It gets 10-second connect and socket timeouts,
     * a plain http scheme on port 80, and a thread-safe connection manager so that one client
     * serves every caller.
     */
    void initConnection() {
        if (mHTTPClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            
            SchemeRegistry scheme = new SchemeRegistry();
            scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, scheme), params);
        }
    }
    
    /**
     * Returns false at the first product that lacks a price or URL. With zero products the loop
     * never runs and the result is true.
     */
    public boolean isPurchaseReady()
    {
    	boolean ready = false;
    	
    	for (int i=0; i<m_pIAPURLs.length; i++)
    	{
    		if ((m_pIAPURLs[i] == null) || (m_pIAPURLs[i].length() == 0) ||
    			(m_pIAPPrices[i] == null) || (m_pIAPPrices[i].length() == 0)) {
    			return ready;
    		}
    	}
    	
    	ready = true;
    	return ready;
    }
    
    ///////////////////////////////// MD5 ALGORITHM /////////////////////////////////
    public static final String md5(String s) {
        // Hashes the default-charset bytes of s and returns 32 lowercase hex digits, padding each
        // byte to two digits, so a byte 0x0a becomes "0a". If MD5 is unavailable it returns "",
        // which then goes into the sig parameter.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            
            return hexString.toString();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
    /**
     * Returns the hard coded test MSISDN selected by the USE_HC_MSISDN flags
     */
    public static String getHCMSISDN() {
    	// Returns "" when the master flag is off or no numbered flag is set, and callers then take
    	// the branch without a number.
    	String hcMsisdn = "";
    	if(USE_HC_MSISDN)
    	{
    		if(USE_HC_MSISDN_1)
    			hcMsisdn = HC_MSISDN1;
    		else if (USE_HC_MSISDN_2)
    			hcMsisdn = HC_MSISDN2;
    		else if(USE_HC_MSISDN_3)
    			hcMsisdn = HC_MSISDN3;
    	}
    	return hcMsisdn;
    }
    
    /**
     * Values used to maintain state if app is terminated
     */
    public void loadPrefs() {
        // Mode 0 is private mode. Missing keys give defaults: false for the full game, -1 grace
        // runs and state 0 for each product, so on a first launch nothing counts as bought.
        SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, 0);
        
        if(settings != null) {
            fmk_tmob_bought_otp_full = settings.getBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, false);
            fmk_tmob_mrcGraceRun = settings.getInt(FMK_TMOB_MRC_GRACE_RUN_KEY, -1);
            
            if (m_pIAPIids != null) {
	            // Allocated only on the first load, so its length stays that of the product list
	            // at that time.
	            if (m_pProducstState == null) {
	                m_pProducstState = new int[m_pIAPIids.length];
	            }
	            
	            for (int i=0; i<m_pIAPIids.length; i++) {
	                m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
	            }
            }
        }
    }
    
    /**
     * Used to update state if app is terminated
     */
    public void savePrefs() {
        SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, 0);
        
        if(settings != null) {
            SharedPreferences.Editor spEdit = settings.edit();
            
            spEdit.putBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, fmk_tmob_bought_otp_full);
            spEdit.putInt(FMK_TMOB_MRC_GRACE_RUN_KEY, fmk_tmob_mrcGraceRun);
            
            if (m_pIAPIids != null) {
	            for (int i=0; i<m_pIAPIids.length; i++) {
	                // Writes each state under its product id key, matching loadPrefs; commit
	                // writes synchronously before returning.
	                spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
	            }
            }
            
            spEdit.commit();
        }
    }
    
    /**
     * Function used to check and see if item is purchased.
     */
    private boolean checkAlreadyBought(int id) {
        // Runs a full validate call, with all its effects on states and flags, then looks for the
        // marker of position id. An empty reply, from a network error or a check already running,
        // gives false.
        String response = checkProductsState();
        
        String tmp = "status"+ valid;
        if (id > 0)
            tmp +=  id;
        tmp += '\n';
        
        return response.contains(tmp);
    }
    
    /**
     * Returns the next token of base, starting at m_nPricing_counter; tokens are separated by
     * tabs, newlines or pipes. Returns null when no token is left.
     */
    private static String ONLINE_nextToken(String base)
    {
        String token = null;
        if (base == null)
            return null;
        try
        {
            // Skips leading separators, then collects characters up to the next separator, which
            // is consumed. Example: on "a=1||b=2\n" from counter 0, the calls return "a=1", then
            // "b=2", then null once the counter reaches the end.
            while (m_nPricing_counter < base.length())
            {
                char c = base.charAt(m_nPricing_counter++);
                if (c == '\t' || c == '\n' || c == '|')
                    continue;
                
                token = "" + c;
                
                while(m_nPricing_counter < base.length() && (c = base.charAt(m_nPricing_counter++)) != '\t' && c != '\n' && c != '|')
                {
                    token += c;
                }
                break;
            }
            
            if(AppConfigGame.debugging) Log.d(TAG, "+++    NEXT_TOKEN  val=[ " + token + " ]");
            return token;
            
        } catch(Exception e) {
            Log.d(TAG, "ERROR: LicenseValidation::ONLINE_nextToken e=" +e.toString());
        }
        return null;
    }
    
    /**
     * Splits the response into values: tokens starting with "http" are kept whole, other tokens
     * keep the part after '='. Stops at the first missing or too short token.
     */
    private static String[] ONLINE_parseResponseValues(String response)
    {
        // Two slots for each of 2n+1 items. For 3 products ((3*2)+1)*2 = 14 slots, which is enough
        // for setAllInfo, whose last read is slot 13.
        int NUM_RESPONSES = ((m_pIAPIids.length*2)+1)*2;
        String val = "";
        int i = 0;
        
        String[] response_values = new String[NUM_RESPONSES];
        
        // The cursor is a shared static, so it is reset here so that each parse starts at the
        // beginning of the reply.
        m_nPricing_counter = 0;
        
        for(i = 0; i < NUM_RESPONSES; i++)
        {
            try
            {
                val = ONLINE_nextToken(response);
                
                // A token under four characters makes substring throw and ends parsing, and so
                // does the null token at the end; later slots stay null. "x=0.99" yields "0.99",
                // and a token without '=' is kept whole, because indexOf gives -1 and the
                // substring then starts at 0.
                if(val.substring(0, 4).equals(new String("http")))
                {
                    response_values[i] = val.substring(0);

                } else
                {
                    response_values[i] = val.substring(val.indexOf('=') + 1);

                }
          
                if(AppConfigGame.debugging) Log.d(TAG, "RESPONSE TOKEN " + i + ": " + response_values[i]);
                    
            } catch(Exception e) {
  
                  	break;
            }
        }
        return response_values;

    }

    
    private void setPricingInfo(String[] response_tokens) {
    	if(AppConfigGame.debugging) Log.d(TAG, "Setting pricing information variable from the HTTP response tokens.");

		// Example with 3 products where the MRC is at position 1: slots 0 and 1 give the price and
		// URL of product 1, slots 2 and 3 those of product 0, and slots 4 and 5 those of product
		// 2.
		int startPos = 0;
		if (TMobileIAPActivityGame.m_nMRCIAPIndex != -1) {
			m_pIAPPrices[TMobileIAPActivityGame.m_nMRCIAPIndex] = response_tokens[startPos++];
			m_pIAPURLs[TMobileIAPActivityGame.m_nMRCIAPIndex] = response_tokens[startPos++];
		}
		for (int i=0; i<m_pIAPIids.length; ++i) {
			if (i == TMobileIAPActivityGame.m_nMRCIAPIndex)
				continue;
			
			m_pIAPPrices[i] = response_tokens[startPos++];
			m_pIAPURLs[i] = response_tokens[startPos++];
		}
	}
    
    private void setAllInfo(String[] response_tokens) {
		// For 3 products reading starts at slot 7: prices in slots 7 to 9 with the MRC first, the
		// description in slot 10, and URLs in slots 11 to 13 in the same product order.
		int startPos = m_pIAPIids.length*2 + 1;
		if (m_nMRCIAPIndex != -1)
			m_pIAPPrices[TMobileIAPActivityGame.m_nMRCIAPIndex] = response_tokens[startPos++];
		for (int i=0; i<m_pIAPIids.length; ++i) {
			if (i == TMobileIAPActivityGame.m_nMRCIAPIndex)
				continue;
			
			m_pIAPPrices[i] = response_tokens[startPos++];
		}
		m_pApplicationDesc = response_tokens[startPos++];
 
		if (m_nMRCIAPIndex != -1)
			m_pIAPURLs[TMobileIAPActivityGame.m_nMRCIAPIndex] = response_tokens[startPos++];
		for (int i=0; i<m_pIAPIids.length; ++i) {
			if (i == TMobileIAPActivityGame.m_nMRCIAPIndex)
				continue;
			
			m_pIAPURLs[i] = response_tokens[startPos++];
		}
	}
    
    private void setGameDescriptionInfo(String[] response_tokens) {
		// Counts past the same price slots that setAllInfo reads, without storing them. With 3
		// products this gives 7 + 1 + 2 = 10 with an MRC and 7 + 3 = 10 without, so the
		// description sits at slot 3n+1 either way.
		int startPos = m_pIAPIids.length*2 + 1;
		if (m_nMRCIAPIndex != -1)
			startPos++;
		for (int i=0; i<m_pIAPIids.length; ++i) {
			if (i == TMobileIAPActivityGame.m_nMRCIAPIndex)
				continue;
			
			startPos++;
		}
		
		m_pApplicationDesc = response_tokens[startPos++];
	}
    
    void setDemoGame()
    {
    	// Reports code 4 for the MRC product and needs a real MRC index, because -1 would index
    	// outside the array.
    	IAPManagerMain.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 4);
    }
    
    void setMainLayout(RelativeLayout layout) {
    	this.mainActivityLayout = layout;
    }
    
    void startProgressScreen() {
    	layoutHandler.post(new Runnable() {
			
			@Override
			public void run() {
		    	// The busy flag is set here, on the handler thread, rather than in the calling
		    	// method.
		    	m_bManagerBusy = true;
		    	// The overlay views are built only on the first call; later calls reuse them and
		    	// only reset texts and visibility.
		    	if(tmobLayout == null) {
		    		tmobLayout = new RelativeLayout(m_pMainActivity);
		    		
		    		tmobTextView = new TextView(m_pMainActivity);
		    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    		tmobTextView.setGravity(Gravity.CENTER);
		    		// The id lets the progress bar's BELOW rule place it under the text view.
		    		tmobTextView.setId(2);
		    		params.addRule(RelativeLayout.CENTER_IN_PARENT);		    		
		    		
		    		tmobLayout.addView(tmobTextView, params);
		    			    	    	
		    		tmobProgressBar = new ProgressBar(m_pMainActivity);
		    		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    		params.addRule(RelativeLayout.BELOW, tmobTextView.getId());
		    		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					tmobLayout.addView(tmobProgressBar, params);
		    		
					tmobButton = new Button(m_pMainActivity);
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    		tmobButton.setText("Ok");
		    		
		    		tmobButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							processOkPressed();
						}
					});
					tmobLayout.addView(tmobButton, params);
		    	}
		    	
		    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    	// ARGB colour: an alpha of 0x96 (150 of 255) over black gives a translucent dark
		    	// layer over the game.
		    	tmobLayout.setBackgroundColor(0x96000000);
		    	tmobLayout.setFocusable(true);
		    	
		    	// Added to mainActivityLayout on each call and removed by processOkPressed. The Ok
		    	// button stays hidden until a result screen shows it.
		    	mainActivityLayout.addView(tmobLayout, lp);		    	
		    		    		
		    	tmobTextView.setText(connectingText);
		    	tmobLayout.setVisibility(View.VISIBLE);
		    	tmobTextView.setVisibility(View.VISIBLE);
		    	tmobProgressBar.setVisibility(View.VISIBLE);
		    	tmobButton.setVisibility(View.INVISIBLE);
		    	}
			});
    	}
    
    void setNetworkErrorScreen() {
    	layoutHandler.post(new Runnable() {			
			@Override
			public void run() {
				// The result screens keep the overlay up, hide the spinner and show the Ok button,
				// whose click calls processOkPressed.
				tmobProgressBar.setVisibility(View.INVISIBLE);
		    	tmobButton.setVisibility(View.VISIBLE);
		    	tmobTextView.setText(noNetText);
			};
    	});	
    }
    
    void setPurchaseSuccesScreen() {
    	layoutHandler.post(new Runnable() {			
			@Override
			public void run() {
				tmobProgressBar.setVisibility(View.INVISIBLE);
		    	tmobButton.setVisibility(View.VISIBLE);
		    	tmobTextView.setText(purchaseSuccessText);
			};
    	});	
    }
    
    void processOkPressed() {
    	layoutHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// Runs as a posted message, so it comes after any view change posted earlier, such
    			// as the show posted by startProgressScreen in the same call, before it clears the
    			// flag and removes the overlay.
    			m_bManagerBusy = false;
		    	mainActivityLayout.removeView(tmobLayout);
		    }
    	});    
    }
    
    void setPurchaseFailedScreen(String out) {
    	layoutHandler.post(new Runnable() {			
			@Override
			public void run() {
				tmobProgressBar.setVisibility(View.INVISIBLE);
		    	tmobButton.setVisibility(View.VISIBLE);
		    	// Only failure replies supply a reason, taken after the first ':'. Example:
		    	// "Failure: x" shows "Purchase failed! x", while a reply with no ':' or a Pending
		    	// reply shows just "Purchase failed!".
		    	String reason = "";
				if (out.contains("Failure")) {
					int index = out.indexOf(":");
					if (index != -1)
						reason = out.substring(index + 1);
				}
		    	tmobTextView.setText(purchaseFailedText + reason);
			};
    	});	
    }
    
    void sendPurchaseFailedText(String out) {
    	String reason = "";
		if (out.contains("Failure")) {
			int index = out.indexOf(":");
			if (index != -1)
				reason = out.substring(index + 1);
		}
    	// The reason uses the same extraction as setPurchaseFailedScreen, so Pending replies pass
    	// an empty string.
    	IAPManagerMain.setPurchaseFailedText(reason);
    }
}

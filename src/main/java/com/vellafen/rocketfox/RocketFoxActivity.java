/*
 * Hosts the Unity game on Android and connects it to native services. At startup, flags read from
 * an XML resource decide which ad, analytics, purchase and controller libraries onCreate starts,
 * and which lifecycle callbacks are forwarded to them. Controller events are written into the
 * static PMControllerState fields, and the game polls them through static getters; a button getter
 * clears that button's state when passed true. Localized labels are native TextViews laid over the
 * game. The game queues label requests through the Set* methods, one background thread drains that
 * queue, and each view change is posted to the main thread through mainThreadHandler. Text is
 * found by resource name through reflection on R.string.
 */
package com.vellafen.rocketfox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.zenlelor.ads.NMALib;
import com.zenlelor.iap.IAPManagerMain;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity stored in instance. The static methods reach views, resources and the controller
 * through that field, so they need onCreate to have run first.
 */
public class RocketFoxActivity extends UnityPlayerActivity implements FlurryAdListener
{
	/**
	 * Bound to the main looper in onCreate. Label and view runnables are posted here because
	 * TextViews may only be changed on the UI thread. It is null until onCreate, so posting before
	 * then throws.
	 */
	public static Handler mainThreadHandler;
	/**
	 * Set by onKeyUp and consumed by getBackButtonState. backTime records when it was set, so that
	 * a stale press is not reported.
	 */
	static 		boolean backPressed = false; 
	static		long backTime = -1;
	/**
	 * Time of the last A key event, down or up. getAState reports A only within 200 ms of it.
	 */
	static		long ATimePressed = -1;
	static		long BTimePressed = -1;
	/**
	 * Set near the end of onCreate. Toasts, string lookups, LabelOperation creation and the ad
	 * launchers all go through it.
	 */
	private static RocketFoxActivity instance = null;
	/**
	 * Application ID passed to every NMALib.init call in this class.
	 */
	public static final String NMA_APPLICATION_ID ="YOUR_NMA_APPLICATION_ID";
	public static final boolean tryToReconnectMoga = false;
	/**
	 * Makes the Moga Connected analytics event fire at most once per process, on the first
	 * connect.
	 */
	public  static boolean mogaAlreadyConnected = false;
	/**
	 * Reset to zero in onCreate and on each connect event.
	 */
	private static int mogaConnectionRetryCount;
	private static final int mogaReconnectsAllowed = 3;
	
	/**
	 * getMogaConnectionState returns the ordinal, so the game sees CONNECTED as 0 and DISCONNECTED
	 * as 1.
	 */
	public enum MogaConnectionState
	{
		CONNECTED,
		DISCONNECTED
	}
	
	/**
	 * The getters hand these ordinals to the game: IDLE 0, DOWN 1, UP 2. Reordering the constants
	 * changes the numbers the game receives.
	 */
	public enum KeyState
	{
		IDLE,
		DOWN,
		UP
	}
	
	/**
	 * quality is set by name from the build XML (upper-cased first). For nook builds on models
	 * outside the low-end list, onCreate raises it to HIGH.
	 */
	public enum Quality
	{
		LOW,
		MEDIUM,
		HIGH
	}
	
	/**
	 * Changed only by onStateEvent. Starts as DISCONNECTED, so getMogaControllerType returns -1
	 * until a connect event arrives.
	 */
	private static MogaConnectionState mogaConnectionState = MogaConnectionState.DISCONNECTED;
	/**
	 * When true, NMALib interstitials, Flurry ads and Chartboost ads are skipped. PlayHaven
	 * placements and more-games screens still open.
	 */
	private static boolean s_bFullVersion = false;
	/**
	 * Set in onCreate when there is no network. The interstitial and more-games launchers then
	 * call NMALib.init once the network is back, and clear this flag after that call.
	 */
	private static boolean callNMAInit = false;
	/**
	 * Set to true in onCreate when a non-samsung build finds no com.google account on the device.
	 */
	public static boolean noGoogleAcct = false;
	
	/**
	 * Build.MODEL values, compared exactly. A match keeps the configured quality on nook builds
	 * instead of raising it to HIGH.
	 */
	private static final String[] nookLowEndDevices = { "NOOKcolor", "BNRV200", "BNTV250", "BNTV250A", "BNTV200" };
	
	
	/**
	 * The kind of a queued label request. The consumer thread in UpdateLocalizationLabels switches
	 * on it to pick the handler.
	 */
	public enum LabelAction
	{
		ATTACH_VIEW,
		DETACH_VIEW,
		SET_LABEL_HIDDEN,
		SET_LABEL_TEXT,
		SET_LABEL_TEXT_SUBSTR,
		SET_LABEL_TEXT_FORMAT
	}
	
	/**
	 * A queued record of one label request. Because it is an inner class, it is created as
	 * instance.new LabelOperation, so the activity must already exist. Fields that a constructor
	 * leaves unset keep their defaults (0, null, false), and the action the record is built for
	 * does not read them.
	 */
	class LabelOperation
	{
		LabelAction type;
		int viewID;
		int labelID;
		String textID;
		int start;
		int length;
		String arg;
		boolean hidden;
		
		/**
		 * Used for ATTACH_VIEW and DETACH_VIEW, which need only the view ID.
		 */
		public LabelOperation (LabelAction _type, int _viewID)
		{
			type = _type;
			viewID = _viewID;
		}

		public LabelOperation (LabelAction _type, int _viewID, int _labelID, String _textID)
		{
			type = _type;
			viewID = _viewID;
			labelID = _labelID;
			textID = _textID;
		}
		
		/**
		 * Used for SET_LABEL_HIDDEN, where hidden true makes the label INVISIBLE.
		 */
		public LabelOperation (LabelAction _type, int _viewID, int _labelID, boolean _hidden)
		{
			type = _type;
			viewID = _viewID;
			labelID = _labelID;
			hidden = _hidden;
		}
		
		/**
		 * Built by SetLabelTextSubstr, carrying the start and length of the span along with the
		 * text ID.
		 */
		public LabelOperation (LabelAction _type, int _viewID, int _labelID, String _textID, int _start, int _length)
		{
			type = _type;
			viewID = _viewID;
			labelID = _labelID;
			textID = _textID;
			start = _start;
			length = _length;			
		}
		
		/**
		 * Used for SET_LABEL_TEXT_FORMAT. arg replaces each %@ in the looked-up string.
		 */
		public LabelOperation (LabelAction _type, int _viewID, int _labelID, String _textID, String _arg)
		{
			type = _type;
			viewID = _viewID;
			labelID = _labelID;
			textID = _textID;
			arg = _arg;
		}
	}
	
	/**
	 * A FIFO queue between the game threads that call the Set* methods and the single consumer
	 * thread. synchronizedList makes each add, get and remove atomic on its own. The consumer's
	 * get-then-remove pair is not atomic, which is why only one consumer may run.
	 */
	static List<LabelOperation> labelOperations = Collections.synchronizedList(new ArrayList<LabelOperation>());
	
	static int MDPI_SFX_POSY = 135;
	static int MDPI_MUSIC_POSY = 220;
	static int MDPI_OFFSETY = 40;

	/**
	 * The ordinal is the int view ID used across the label API. GLOBAL is 0 and uses the global
	 * arrays. Each other view uses row ordinal - 1 of localizationTV and textEntryView. COUNT (5)
	 * bounds the loop in InflateViews.
	 */
	public enum LocalizationView
	{
		GLOBAL,
		OPTIONS,
		SHOP,
		GAMEPLAY,
		SOCIAL,
		COUNT
	}
	
	/**
	 * Cached values() array, used to turn an int view ID back into the enum.
	 */
	static LocalizationView       localizationViewValues[] = LocalizationView.values();
	/**
	 * Ordinals are label IDs within the global view. MAX (10) sizes globalLocalizationTV, and
	 * InflateViews fills all ten slots.
	 */
	public enum GlobalView
	{
		HEADER,
		LOADING,
		POPUP_TYPE_1_SMALL_HEADER,
		POPUP_TYPE_1_LARGE_HEADER,
		POPUP_TYPE_1_INFO_BLOCK,
		POPUP_TYPE_2_LARGE_HEADER,
		POPUP_TYPE_2_INFO_BLOCK,
		POPUP_TYPE_3_LARGE_HEADER,
		POPUP_TYPE_3_LARGE_FOOTER,
		CUSTSCENE_LOWER,
		MAX
	}
	/**
	 * Label IDs for the options view. MAX (11) sizes its row in localizationTV.
	 */
	public enum OptionsView
	{
		SFX,
		MUSIC,
		SFX_INGAME,
		MUSIC_INGAME,
		CONTROLS_TITLE,
		CONTROLS_IN_GAME,
		CREDITS,
		DATA_WIPE_SMALL_HEADER,
		DATA_WIPE_LARGE_HEADER,
		DATA_WIPE_INFO_LINE,
		DATA_WIPE_INFO_BLOCK,
		MAX
	}
	/**
	 * Label IDs for the social view. MAX (8) sizes its row.
	 */
	public enum SocialView
	{
		FB_ACHIEVEMENTS_TAB,
		FB_HIGHSCORES_TAB,
		POST,
		TWEET,
		PREVIEW,
		TITLE,
		DESCRIPTION,
		SCORE,
		MAX
	}
	/**
	 * Label IDs for the gameplay view. MAX (4) sizes its row.
	 */
	public enum GameplayView
	{
		CUTSCENE,
		RESULTS,
		TOTAL_2_ROWS,
		TOTAL_3_ROWS,
		MAX
	}
	/**
	 * Label IDs for the shop view, with MAX (13). BUY is last, so ScaleLabels gives it no shop
	 * offset.
	 */
	public enum ShopView
	{
		PARTICLES_TAB,
		BURST_EFFECTS_TAB,
		COLORS_TAB,
		HEAD_TAB,
		FACE_TAB,
		UPPER_TAB,
		SHIRT_TAB,
		LOWER_TAB,
		BUNDLE_1,
		BUNDLE_2,
		BUNDLE_3,
		BUNDLE_4,
		BUY,
		MAX
	}
	/**
	 * Rows 0 to 3 hold the OPTIONS, SHOP, GAMEPLAY and SOCIAL labels, each row sized by that
	 * view's MAX. The rows stay null until InflateViews runs, and onCreate calls it only for
	 * non-EFIGS languages.
	 */
	static TextView[][] localizationTV  = new TextView[4][];
	static TextView[]   globalLocalizationTV;

	/**
	 * Inflated overlay layouts, at the same row index as localizationTV. The global layout is kept
	 * separately.
	 */
	static View[] textEntryView = new View[4];
	static View   globalTextEntryView;
	/**
	 * The layout returned by getLayout() in onCreate. Each overlay is added with its layout
	 * params, and requestLayout is called on it after label changes.
	 */
	private static RelativeLayout rl;
	/**
	 * The non-global view last attached, or -1 for none. AttachView uses it to detach the previous
	 * view or to treat a repeat attach as a hide.
	 */
	static int currentViewID = -1;
	/**
	 * Set once the global view has been attached or reattached. After that, AttachView(0) only
	 * hides the global labels.
	 */
	static boolean globalViewCreated = false;
	
	
	/**
	 * The cached localized string whose length SetLabelTextLength reports.
	 * idStrToDrawLetterByLetter is the text ID it is keyed on. That ID is set by
	 * SetLabelTextSubstr and cleared to empty when a global label is set to empty text.
	 */
	static String textToDrawLetterByLetter = null;
	static String idStrToDrawLetterByLetter = null;
	static int fieldToDrawLetterByLetter = -1;
	
	/**
	 * Extra left margin in pixels for shop labels. GetScreenResolution sets it to 15, 20, 55 or
	 * 105.
	 */
	static int offsetShop = 0;
	
	/**
	 * These stay -1 until GetScreenResolution runs in onCreate. ScaleLabels multiplies margins by
	 * the two factors, so it has to run after that call.
	 */
	static int ScreenWidth = -1;
	static int ScreenHeight = -1;
	static float ScaleWidthFactor = -1.0f;
	static float ScaleHeightFactor = -1.0f;

	/**
	 * Clears A, B, Y, Select and Start. It leaves the shoulder buttons and the axes as they are.
	 * The float it returns is always 0.
	 */
	public static float resetAllMogaButtons()
	{
        PMControllerState.A_state = KeyState.IDLE;
        PMControllerState.B_state = KeyState.IDLE;
        PMControllerState.Y_state = KeyState.IDLE;
        PMControllerState.Select_state = KeyState.IDLE;
        PMControllerState.Start_state = KeyState.IDLE;
		return 0.0f;
	}
	
	/**
	 * The game receives the axes negated. A d-pad right press sets x0 to 1, so getX returns -1.
	 */
	public static float getX()
	{
		return -PMControllerState.x0_analog;
	}
	
	public static float   getY()
	{
		return -PMControllerState.y0_analog;
	}
	
	public static float   getX1()
	{
		return -PMControllerState.x1_analog;
	}
	
	public static float   getY1()
	{
		return -PMControllerState.y1_analog;
	}
	
	/**
	 * Returns the ordinal as a float: 0 when connected, 1 when disconnected.
	 */
	public static float   getMogaConnectionState()
	{
		return mogaConnectionState.ordinal();
	}

	/**
	 * Reports A only if its last event was less than 200 ms ago; an older DOWN or UP reads as
	 * IDLE. For example, a press stamped at t=1000 ms and polled at 1150 returns 1 (DOWN), while a
	 * poll at 1250 returns 0. With bReset true the state is cleared in both branches, so one poll
	 * consumes the press.
	 */
	public static int     getAState(boolean bReset)
	{
		if (PMControllerState.A_state != KeyState.IDLE && System.currentTimeMillis() - ATimePressed < 200)
		{
			KeyState currentState = PMControllerState.A_state;  
			if(bReset)
			{
				PMControllerState.A_state = KeyState.IDLE; 
			}
			return currentState.ordinal();
		}
		else
		{
			if(bReset)
			{
				PMControllerState.A_state = KeyState.IDLE; 
			}
			return KeyState.IDLE.ordinal();
		}
			
	}

	/**
	 * Returns the latched state's ordinal. When bReset is true it also clears the state, so the
	 * game sees one press once. Unlike A, there is no time window: a press stays latched until it
	 * is read with bReset.
	 */
	public static int      getStartState(boolean bReset)
	{
		KeyState currentState = PMControllerState.Start_state; 

		if(bReset)
		{
			PMControllerState.Start_state = KeyState.IDLE; 
		}
		
		return currentState.ordinal();
	}

	public static int      getSelectState(boolean bReset)
	{
		KeyState currentState = PMControllerState.Select_state; 
		if(bReset)
		{
			PMControllerState.Select_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	public static int      getBState(boolean bReset)
	{
		KeyState currentState = PMControllerState.B_state; 
		if(bReset)
		{
			PMControllerState.B_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	public static int      getYState(boolean bReset)
	{
		KeyState currentState = PMControllerState.Y_state; 
		if(bReset)
		{
			PMControllerState.Y_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	/**
	 * The result is inverted compared with the button getters: 0 means a fresh back press, which
	 * is consumed, and 1 means none. A press older than 200 ms is not reported, and backPressed
	 * stays true until the next back key-up refreshes backTime.
	 */
	public static int      getBackButtonState()
	{
		if ((backPressed==true)&&(backTime==-1 || System.currentTimeMillis() - backTime < 200))
		{
			backPressed = false; 
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * The shoulder buttons follow the same latch-and-clear rule as getStartState.
	 * resetAllMogaButtons does not touch them.
	 */
	public static int      getL1State(boolean bReset)
	{
		KeyState currentState = PMControllerState.L1_state; 
		if(bReset)
		{
			PMControllerState.L1_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}

	public static int      getR1State(boolean bReset)
	{
		KeyState currentState = PMControllerState.R1_state; 
		if(bReset)
		{
			PMControllerState.R1_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	public static int      getL2State(boolean bReset)
	{
		KeyState currentState = PMControllerState.L2_state; 
		if(bReset)
		{
			PMControllerState.L2_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	public static int      getR2State(boolean bReset)
	{
		KeyState currentState = PMControllerState.R2_state; 
		if(bReset)
		{
			PMControllerState.R2_state = KeyState.IDLE; 
		}
		return currentState.ordinal();
	}
	
	/**
	 * When connected, returns the product version from controller state 4 if it is 0 or 1; any
	 * other value gives -1, and so does having no connection. A connected state arises only after
	 * the listener was registered, which needs moga enabled and mController set.
	 */
	public static int      getMogaControllerType()
	{
		if(mogaConnectionState == MogaConnectionState.CONNECTED)
		{
			// state 4: current product version of the controller
			if(instance.mController.getState(4) == 0)
			{
				return 0;
			}
			else if(instance.mController.getState(4) == 1)
			{
				return 1;
			}
		}
		else
		{
			return -1;
		}
		
		return -1;
	}
	
	/**
	 * Back is always consumed here, so the superclass key handling is skipped and the game polls
	 * the press through getBackButtonState. When chartboostad is on, Chartboost gets the press
	 * first. The press is recorded only if Chartboost does not report that it handled it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!chartboostad || !Chartboost.onBackPressed())
			{
				backPressed = true;
				backTime = System.currentTimeMillis();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	
	/**
	 * A shared snapshot of the controller. PMControllerListener writes it, and the static getters
	 * read it for the game. Axis fields run from -1 to 1; button fields hold the last KeyState.
	 */
	public static class PMControllerState
	{
		/**
		 * The last action of a connection-state event: 0 for disconnected, 1 for connected.
		 */
		static int connect = 0;
		static float x0_analog = 0.0f;
		static float y0_analog = 0.0f;
		static float x1_analog = 0.0f;
		static float y1_analog = 0.0f;
		static KeyState A_state = KeyState.IDLE;
		static KeyState B_state = KeyState.IDLE;
		static KeyState Y_state = KeyState.IDLE;
		static KeyState Select_state = KeyState.IDLE;
		static KeyState Start_state = KeyState.IDLE;
		static KeyState L1_state = KeyState.IDLE;
	    static KeyState R1_state = KeyState.IDLE;
	    static KeyState L2_state = KeyState.IDLE;
	    static KeyState R2_state = KeyState.IDLE;
	}
	
	/**
	 * Receives controller callbacks on the main looper, because onCreate registers it with a
	 * Handler created on the main thread.
	 */
	public class PMControllerListener implements ControllerListener
	{
		@Override
		public void onKeyEvent (com.bda.controller.KeyEvent key)
		{
				if(debugging)
				{
						Log.i("moga","On key Event: "+Integer.toString(key.getKeyCode()));
				}
			
	    	// Actions other than down and up leave the state IDLE, so such an event also resets
	    	// the button.
	    	KeyState currentState = KeyState.IDLE;
	    	
	    	if (key.getAction() == KeyEvent.ACTION_DOWN)
                currentState = KeyState.DOWN;
            else if (key.getAction() == KeyEvent.ACTION_UP)
                currentState = KeyState.UP;

            switch (key.getKeyCode())
            {
	            // The d-pad keys drive the same x0 and y0 fields as the left stick. They set -1 or
	            // 1 while down and 0 on any other action, so a release recenters that axis.
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	if(currentState == KeyState.DOWN) PMControllerState.y0_analog = -1;
	            	else PMControllerState.y0_analog = 0;
	                break;
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	if(currentState == KeyState.DOWN) PMControllerState.y0_analog = 1;
	            	else PMControllerState.y0_analog = 0;
	                break;
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	if(currentState == KeyState.DOWN) PMControllerState.x0_analog = -1;
	            	else PMControllerState.x0_analog = 0;
	                break;
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	if(currentState == KeyState.DOWN) PMControllerState.x0_analog = 1;
	            	else PMControllerState.x0_analog = 0;
	                break;
	            // A also records ATimePressed, so that getAState can ignore presses older than 200
	            // ms.
	            case KeyEvent.KEYCODE_BUTTON_A:
	            	PMControllerState.A_state = currentState;
	            	ATimePressed = System.currentTimeMillis();
	            	break;
	            case KeyEvent.KEYCODE_BUTTON_B:
	            	PMControllerState.B_state = currentState;
	            	break;
	            case KeyEvent.KEYCODE_BUTTON_Y:
	            	PMControllerState.Y_state = currentState;
	            	break;
	            case KeyEvent.KEYCODE_BUTTON_START:
	            	PMControllerState.Start_state = currentState;
	            	break;
	            case KeyEvent.KEYCODE_BUTTON_SELECT:
	            	PMControllerState.Select_state = currentState;
	            	break;
	            case KeyEvent.KEYCODE_BUTTON_L1:
	            	PMControllerState.L1_state = currentState;
	                break;
	            case KeyEvent.KEYCODE_BUTTON_R1:
	            	PMControllerState.R1_state = currentState;
	                break;
	            case KeyEvent.KEYCODE_BUTTON_L2:
	            	PMControllerState.L2_state = currentState;
	                break;
	            case KeyEvent.KEYCODE_BUTTON_R2:
	            	PMControllerState.R2_state = currentState;
	                break;
            }
		}

		/**
		 * Overwrites all four axes on every motion event. A stick event therefore replaces a value
		 * left by the d-pad, and the reverse also holds.
		 */
		@Override
		public void onMotionEvent (MotionEvent motion)
		{
			PMControllerState.x0_analog = motion.getAxisValue(0);
			PMControllerState.y0_analog = motion.getAxisValue(1);
			PMControllerState.x1_analog = motion.getAxisValue(11); // Z axis
			PMControllerState.y1_analog = motion.getAxisValue(14); // RZ axis

			if(debugging)
			{
					Log.i("moga","On Motion Event");
					Log.i("moga","x0 = " + PMControllerState.x0_analog + ", y0 = " + PMControllerState.y0_analog  + ", x1 = " + PMControllerState.x1_analog + ", y1 = " + PMControllerState.y1_analog);
			}
		}

		/**
		 * Handles connection changes (state 1) and low power (state 2). A connection change
		 * toggles the ad flags and notifies the game.
		 */
		@Override
		public void onStateEvent (StateEvent event)
		{
        	Log.i("JAVA", "onStateEvent() : state.getAction() = " + event.getAction());
			
			 switch (event.getState())
	         {
	                case 1: // connection state
	                	PMControllerState.connect = event.getAction();
	    				if(debugging)
	    				{
	    						Log.i("moga","CONNECTING...");
	    						Log.i("moga","CONNECTING RESULT " + PMControllerState.connect);
	    				}
		               	if (PMControllerState.connect == 0) // disconnected
		               	{
		               		// Only a change away from CONNECTED notifies Unity and shows the
		               		// toast. Repeated disconnect events stay silent, although the ad flags
		               		// are restored each time.
		               		boolean shouldSendDisconnectMessage = mogaConnectionState != MogaConnectionState.DISCONNECTED; 
		               			
		               		if(shouldSendDisconnectMessage)
		               		{
		               			if(recieverAdded)
		               			{
			            			UnityPlayer.UnitySendMessage("Message Reciever", "ChangeMogaControllerState", "false");
		               			}
		               			
		               			
		            			mogaConnectionState = MogaConnectionState.DISCONNECTED;
			               		Toast.makeText(instance, instance.getString(R.string.ID_MOGA_DISCONNECTED), Toast.LENGTH_SHORT).show();
		               		}

		            		// restore the ad flags once the controller is gone
		            		playhaven    = playhaven_orig;
		            		chartboost   = chartboost_orig;
		               	}
		               	else if (PMControllerState.connect == 1) // connected
	                	{
	                		if(!mogaAlreadyConnected)
	                		{
	                			mogaAlreadyConnected = true;
	                			FlurryManager.LogEvent("Moga Connected");
	                		}              			
	                		
	                		mogaConnectionRetryCount = 0;
	                		// Unity is told only when the state actually changes to connected, and
	                		// only once its receiver exists.
	                		if(mogaConnectionState != MogaConnectionState.CONNECTED)
	                		{
	                			if(recieverAdded)
		               			{
		                			UnityPlayer.UnitySendMessage("Message Reciever", "ChangeMogaControllerState", "true");
		               			}
	                		}
	                		
	                		// no ads while a controller is connected
	                		playhaven    = false;
		            		chartboost   = false;
		            		
	                		// Assigned after the check above, so that check still sees the
	                		// previous state.
	                		mogaConnectionState = MogaConnectionState.CONNECTED;
	                	}

	    			break;
	                
	                // Action 1 shows the low-battery toast. Other actions are ignored.
	                case 2: // power low state
	    				int state = event.getAction();
	    				if (state == 1)
	    				{
	               			Toast.makeText(instance, instance.getString(R.string.ID_BATTERY_LOW), Toast.LENGTH_SHORT).show();
	    				}
	                    break;		                  
                }
		}
	}
	
	
	/**
	 * versionName from the package info, read in onCreate. It stays null if the lookup fails, and
	 * GetAppVersion then returns an empty string.
	 */
	private static String AppVersion;
	public static String GetAppVersion()
	{
		return AppVersion != null ? AppVersion : "";
	}
		
	/**
	 * Starts a consumer thread that polls labelOperations and sends each queued label operation on. Call it
	 * only once, because every call adds another thread that takes items from the same list.
	 */
	public static void UpdateLocalizationLabels()
	{
			// Each handler called below only posts work to mainThreadHandler, so this thread never
			// changes views itself. Posts are made in queue order, so the main thread applies
			// requests in the order the game made them.
			new Thread()
			{
					public void run()
					{
						while (true)
						{
							// The Set* methods add to the synchronized queue from other threads;
							// this thread alone takes from it.
							if(labelOperations.size() > 0)
							{
								LabelOperation op = labelOperations.get(0);
								labelOperations.remove(0);
								if(op != null)
								{					
									switch(op.type)
									{
											case ATTACH_VIEW:
												AttachView(op.viewID);
											break;
											case DETACH_VIEW:
												DetachView(op.viewID);
											break;
											case SET_LABEL_HIDDEN:
												RefreshVisibility(op.viewID, op.labelID, op.hidden);
											break;
											case SET_LABEL_TEXT:
												try
												{		
													LoadLabelText(op.viewID, op.labelID, op.textID);
												}
												catch (Exception e)
												{
													Log.e("Label", "set text err");
													e.printStackTrace();
												}
											break;
											case SET_LABEL_TEXT_SUBSTR:
												LoadLabelTextSubstr(op.viewID, op.labelID, op.start, op.length, op.textID);
											break;
											case SET_LABEL_TEXT_FORMAT:
												try
												{
													LoadLabelTextFormat(op.viewID, op.labelID, op.textID, op.arg);
												}
												catch (IllegalArgumentException e)
												{
													e.printStackTrace();
												}
											break;
									}
								}
								// The loop drains without sleeping while items remain. The 50 ms
								// sleep happens only when the queue is empty, so a new request
								// waits at most about that long to be picked up.
								continue;
							}
							else
							{
								try
								{
									Thread.sleep(50);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								continue;
							}
						}
					}
			}.start();
	
	}
	
    /**
     * Every result except REWARD_ID goes to IAPManagerRF. Reward results are read only when
     * playhaven is on and data is present.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult (requestCode,resultCode,data);
    	
    	if (requestCode != REWARD_ID)
		{
			IAPManagerRF.onActivityResult(requestCode, resultCode, data);
		}

    	if (playhaven == true && requestCode == REWARD_ID && data != null)
    	{
        	if (resultCode == RESULT_OK)
        	{
            	// Rewards arrive as a parcelable list under data.reward inside the data bundle.
            	// Only the daily_foxfire and win_screen_reward tags count.
            	Bundle bundle = data.getBundleExtra("data");
            	if(bundle != null)
            	{
	            	for(Reward reward : bundle.<Reward>getParcelableArrayList("data.reward"))
	    			{
		    			if (recieverAdded == true)
		    			{
		    				// Handle processing of rewards here.
		    				if(reward.getTag().equals("daily_foxfire") || reward.getTag().equals("win_screen_reward"))
		    				{
		    					if(debugging)
		    					{
		    						Log.d("RocketFoxActivity", "Reward amount: " + String.valueOf((int) Math.floor(reward.getQuantity())));
		    					}
		    					
		    					// The quantity is floored to an int before it is sent; for
		    					// example, 2.9 is sent as 2.
		    					UnityPlayer.UnitySendMessage("Message Reciever","OnUpsightFoxFireRewardGiven",	String.valueOf((int) Math.floor(reward.getQuantity())));
		    				}
		    			}
		    			else
		    			{
		    				// Unity receiver not ready yet: keep the reward for checkSendReward()
		    				if(reward.getTag().equals("daily_foxfire") || reward.getTag().equals("win_screen_reward"))
		    				{
		    					// Pending amounts add up until checkSendReward sends them. Rewards
		    					// of 5.0 and 3.7 arriving before the receiver is ready leave
		    					// rewardQuantity at 8.
		    					rewardAvailable = true;
		    					rewardQuantity += (int) Math.floor(reward.getQuantity());            
		    				}
		    			}   			
		    		}
            	}
        	}
    	}

    }

	/**
	 * Order matters here. The build flags must be loaded before any flag is read. The screen
	 * factors must exist before InflateViews scales labels. instance and mainThreadHandler must be
	 * set before the label views and the queue consumer start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		AndroidNativeFacade.SetMainObject(this);
		
		super.onCreate(savedInstanceState);
		
		try 
		{
			AppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		rl = this.getLayout();
		// Every flag tested below, and the Flurry key, come from this parse, so it has to precede
		// the feature checks.
		LoadBuildSettings(R.xml.build);
		FlurryManager.init(RocketFoxActivity.this, s_flurryKey);
		
		if (chartboostad == true)
		{
			Log.d("CHARTBOOST","init cb");
			Chartboost.startWithAppId(RocketFoxActivity.this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
			Chartboost.setDelegate(delegate);
			Chartboost.onCreate(this);
		}

		if (nook == true)
		{
			boolean lowEndDevice = false;
			for (int i=0; i<nookLowEndDevices.length && !lowEndDevice; i++)
			{
				if (Build.MODEL.equals(nookLowEndDevices[i]))
				{
					lowEndDevice = true;
				}
			}
			
			// Models outside the list get HIGH. Listed models keep the quality from the build XML,
			// which is MEDIUM by default.
			if (!lowEndDevice)
			{
				quality = Quality.HIGH;
			}
		}
		
		// NMALib is set up only when chartboostad is off, and PlayHaven is configured only when it
		// is on. Which ad path runs depends on that one flag.
		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
				if (debugging)
				{
					NMALib.setDevelopement(NMALib.DevelopementLevel.LOG_EVERYTING);
				}
				else
				{
					NMALib.setDevelopement(NMALib.DevelopementLevel.DISABLED);
				}
			}
			
			if (chartboostad == false)
			{
				// Without network, callNMAInit (set further down) makes the ad launchers call init
				// again later.
				NMALib.init(NMA_APPLICATION_ID, NMALib.Store.GOOGLE_PLAY, this, rl);
			}
			
			if ((playhaven == true) && (chartboostad == true))
			{
				try {
					PlayHaven.configure(this, "YOUR_PLAYHAVEN_TOKEN", "YOUR_PLAYHAVEN_SECRET");
				} catch (PlayHavenException e) {
					e.printStackTrace();
				}
			}

			if ((samsung == true) && (chartboostad == false))
			{
				NMALib.setLocalInterstitialsFolder("NBNR_AdManager");
				NMALib.setLocalInterstitialsEnabled(true);
				NMALib.setBannerAlign(18);
				// Setting relative layout in which banners will be nested.
				NMALib.setBannersParrentLayout(rl);
			}
		}

		IAPManagerRF.onCreate(this);
	
		if(moga == true)
		{
			// mController stays null when moga is off. The lifecycle methods check for that before
			// forwarding to it.
			mController = Controller.getInstance(this);
			mController.init();
			// A Handler created here binds to the main looper, so listener callbacks and the
			// PMControllerState writes happen on the main thread.
			mController.setListener(new PMControllerListener(), new Handler());
		}
		
		// Assigned only after the controller setup. InflateViews, the static helpers and
		// LabelOperation creation all depend on it.
		instance = this;
		mainThreadHandler = new Handler(getMainLooper());
		
		GetScreenResolution();
		
		// Labels are inflated and the queue consumer started only when the language index is above
		// 4, meaning the language is not en, fr, it, de or es and is one of the listed others.
		// Otherwise the label arrays stay null and queued requests are never processed.
		if (IsEFIGS() == false)
		{
			if(debugging)
			{
				Log.d("ROCKETFOX LANG", "EFIGS");
			}
	        
			// Process each entry we want to localize
	        InflateViews();
	        UpdateLocalizationLabels();
	        
		}
		 
        mogaConnectionRetryCount = 0;

        // Records that init ran without network, so the ad launchers retry NMALib.init once it is
        // available.
        if (!IAPManagerMain.isNetworkAvailable())
        {
            callNMAInit = true;
        }

        // The account check is skipped for samsung builds. This is the only place in the class
        // that sets noGoogleAcct to true.
        if (samsung == false)
        {
        	//verify an account exists on this device
            Account[] gmailAccounts = AccountManager.get(this).getAccountsByType("com.google");
            if (gmailAccounts.length == 0)
            {
                noGoogleAcct = true;
            }
        }
	}
	
	/**
	 * Inflates one overlay layout per LocalizationView and caches its TextViews by label ordinal.
	 * It hides every label, then adds the layout over the game using rl's layout params. Each call
	 * to bringToFront puts that layout above the earlier ones. Each pass ends with ScaleLabels for
	 * that view, with offsetShop applied only to SHOP.
	 */
	public void InflateViews()
	{
		for(int _viewID = 0; _viewID < LocalizationView.COUNT.ordinal(); ++_viewID)
		{
			LocalizationView viewID = localizationViewValues[_viewID];			
			LayoutInflater factory = instance.getLayoutInflater();
			switch ( viewID )
			{
				case GLOBAL:
					globalTextEntryView = factory.inflate(R.layout.global, null);
					globalLocalizationTV = new TextView [GlobalView.MAX.ordinal()];
					globalLocalizationTV[GlobalView.HEADER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.header);
					globalLocalizationTV[GlobalView.HEADER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_SMALL_HEADER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType1SmallHeader);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_SMALL_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_LARGE_HEADER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType1LargeHeader);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_LARGE_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_2_LARGE_HEADER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType2LargeHeader);
					globalLocalizationTV[GlobalView.POPUP_TYPE_2_LARGE_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_3_LARGE_HEADER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType3LargeHeader);
					globalLocalizationTV[GlobalView.POPUP_TYPE_3_LARGE_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_3_LARGE_FOOTER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType3Footer);
					globalLocalizationTV[GlobalView.POPUP_TYPE_3_LARGE_FOOTER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_INFO_BLOCK.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType1InfoBlock);
					globalLocalizationTV[GlobalView.POPUP_TYPE_1_INFO_BLOCK.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.POPUP_TYPE_2_INFO_BLOCK.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.PopupType2InfoBlock);
					globalLocalizationTV[GlobalView.POPUP_TYPE_2_INFO_BLOCK.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.CUSTSCENE_LOWER.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.CutsceneLower);
					globalLocalizationTV[GlobalView.CUSTSCENE_LOWER.ordinal()].setVisibility(View.INVISIBLE);
					globalLocalizationTV[GlobalView.LOADING.ordinal()] = (TextView) globalTextEntryView.findViewById(R.id.loading);
					globalLocalizationTV[GlobalView.LOADING.ordinal()].setVisibility(View.INVISIBLE);
					addContentView(globalTextEntryView, rl.getLayoutParams());
					globalTextEntryView.bringToFront();
				break;
				
				case OPTIONS:
					// Non-global views are stored at row _viewID - 1, so OPTIONS (ordinal 1) lands
					// in row 0 and SOCIAL (ordinal 4) in row 3.
					textEntryView[_viewID - 1] = factory.inflate(R.layout.options, null);				
					localizationTV[_viewID - 1] = new TextView [OptionsView.MAX.ordinal()];
					localizationTV[_viewID - 1][OptionsView.SFX.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.SFX_Options);
					localizationTV[_viewID - 1][OptionsView.SFX.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.MUSIC.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.MUSIC_Options);
					localizationTV[_viewID - 1][OptionsView.MUSIC.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.SFX_INGAME.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.SFX_Options_InGame);
					localizationTV[_viewID - 1][OptionsView.SFX_INGAME.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.MUSIC_INGAME.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.MUSIC_Options_InGame);
					localizationTV[_viewID - 1][OptionsView.MUSIC_INGAME.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.CONTROLS_TITLE.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Controls_title);
					localizationTV[_viewID - 1][OptionsView.CONTROLS_TITLE.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.CONTROLS_IN_GAME.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Controls_in_game);
					localizationTV[_viewID - 1][OptionsView.CONTROLS_IN_GAME.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.CREDITS.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Credits);
					localizationTV[_viewID - 1][OptionsView.CREDITS.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_SMALL_HEADER.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Data_wipe_small_header);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_SMALL_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_LARGE_HEADER.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Data_wipe_large_header);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_LARGE_HEADER.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_INFO_LINE.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Data_wipe_info_line);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_INFO_LINE.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_INFO_BLOCK.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.Data_wipe_info_block);
					localizationTV[_viewID - 1][OptionsView.DATA_WIPE_INFO_BLOCK.ordinal()].setVisibility(View.INVISIBLE);
					addContentView(textEntryView[_viewID - 1], rl.getLayoutParams());
					textEntryView[_viewID - 1].bringToFront();
				break;
				
				case SHOP:
					textEntryView[_viewID - 1] = factory.inflate(R.layout.shop, null);				
					localizationTV[_viewID - 1] = new TextView [ShopView.MAX.ordinal()];
					localizationTV[_viewID - 1][ShopView.PARTICLES_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.fireworksTab1);
					localizationTV[_viewID - 1][ShopView.PARTICLES_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BURST_EFFECTS_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.fireworksTab2);
					localizationTV[_viewID - 1][ShopView.BURST_EFFECTS_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.COLORS_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.fireworksTab3);
					localizationTV[_viewID - 1][ShopView.COLORS_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.HEAD_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.accesoriesTab1);
					localizationTV[_viewID - 1][ShopView.HEAD_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.FACE_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.accesoriesTab2);
					localizationTV[_viewID - 1][ShopView.FACE_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.UPPER_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.accesoriesTab3);
					localizationTV[_viewID - 1][ShopView.UPPER_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.SHIRT_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.accesoriesTab4);
					localizationTV[_viewID - 1][ShopView.SHIRT_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.LOWER_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.accesoriesTab5);
					localizationTV[_viewID - 1][ShopView.LOWER_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BUNDLE_1.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.foxfireBundle1);
					localizationTV[_viewID - 1][ShopView.BUNDLE_1.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BUNDLE_2.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.foxfireBundle2);
					localizationTV[_viewID - 1][ShopView.BUNDLE_2.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BUNDLE_3.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.foxfireBundle3);
					localizationTV[_viewID - 1][ShopView.BUNDLE_3.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BUNDLE_4.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.foxfireBundle4);
					localizationTV[_viewID - 1][ShopView.BUNDLE_4.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][ShopView.BUY.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.buyLabel);
					localizationTV[_viewID - 1][ShopView.BUY.ordinal()].setVisibility(View.INVISIBLE);
					addContentView(textEntryView[_viewID - 1], rl.getLayoutParams());
					textEntryView[_viewID - 1].bringToFront();
				break;
				
				case GAMEPLAY:
					textEntryView[_viewID - 1] = factory.inflate(R.layout.gameplay, null);				
					localizationTV[_viewID - 1] = new TextView [GameplayView.MAX.ordinal()];
					localizationTV[_viewID - 1][GameplayView.CUTSCENE.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.CutsceneBox);
					localizationTV[_viewID - 1][GameplayView.CUTSCENE.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][GameplayView.RESULTS.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.ResultsText);
					localizationTV[_viewID - 1][GameplayView.RESULTS.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][GameplayView.TOTAL_2_ROWS.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.TotalText2ndRow);
					localizationTV[_viewID - 1][GameplayView.TOTAL_2_ROWS.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][GameplayView.TOTAL_3_ROWS.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.TotalText3rdRow);
					localizationTV[_viewID - 1][GameplayView.TOTAL_3_ROWS.ordinal()].setVisibility(View.INVISIBLE);
					addContentView(textEntryView[_viewID - 1], rl.getLayoutParams());
					textEntryView[_viewID - 1].bringToFront();
				break;
				
				case SOCIAL:
					textEntryView[_viewID - 1] = factory.inflate(R.layout.social, null);				
					localizationTV[_viewID - 1] = new TextView [SocialView.MAX.ordinal()];
					localizationTV[_viewID - 1][SocialView.FB_ACHIEVEMENTS_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.achievementsTab);
					localizationTV[_viewID - 1][SocialView.FB_ACHIEVEMENTS_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.FB_HIGHSCORES_TAB.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.highscoresTab);
					localizationTV[_viewID - 1][SocialView.FB_HIGHSCORES_TAB.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.POST.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.postLabel);
					localizationTV[_viewID - 1][SocialView.POST.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.TWEET.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.tweetLabel);
					localizationTV[_viewID - 1][SocialView.TWEET.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.PREVIEW.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.previewLabel);
					localizationTV[_viewID - 1][SocialView.PREVIEW.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.TITLE.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.pageTitle);
					localizationTV[_viewID - 1][SocialView.TITLE.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.DESCRIPTION.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.descriptionLabel);
					localizationTV[_viewID - 1][SocialView.DESCRIPTION.ordinal()].setVisibility(View.INVISIBLE);
					localizationTV[_viewID - 1][SocialView.SCORE.ordinal()] = (TextView) textEntryView[_viewID - 1].findViewById(R.id.scoreLabel);
					localizationTV[_viewID - 1][SocialView.SCORE.ordinal()].setVisibility(View.INVISIBLE);
					addContentView(textEntryView[_viewID - 1], rl.getLayoutParams());
					textEntryView[_viewID - 1].bringToFront();
				break;
			}

			ScaleLabels(_viewID, viewID == LocalizationView.SHOP ? offsetShop : 0);

		}		
	}
	
	/**
	 * Only the full-version checks in the ad launchers and in the Chartboost delegate read this
	 * flag.
	 */
	public static void SetFullVersion(boolean fullVersion)
	{
		s_bFullVersion = fullVersion;
	}
	public static boolean isFullVersion()
	{
		return s_bFullVersion;
	}
	
	/**
	 * Picks a reference layout size from the screen size in dp (pixels divided by density) and
	 * derives a scale factor for each axis from it. Screens above 960x720 dp use 1280x800; all
	 * others use 800x480. Example: 2560x1600 at density 2 is 1280x800 dp, giving offsetShop 105
	 * and both factors 2.0. 1920x1200 at density 2 is 960x600 dp, which fails the strict > 960
	 * test, so it uses 800x480 with factors 2.4 and 2.5.
	 */
	public void GetScreenResolution()
	{
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	   
	    ScreenWidth = dm.widthPixels;
	    ScreenHeight = dm.heightPixels;
	    if(debugging)
	    {
	    	Log.d("RocketFoxActivity", "dm.widthPixels :" + dm.widthPixels);
	    	Log.d("RocketFoxActivity", "dm.heightPixels :" + dm.heightPixels);
	    	Log.d("RocketFoxActivity", "dm.density :" + dm.density);
	    }
	    float ViewScreenWidth;
		float ViewScreenHeight;
	    if ((ScreenWidth / dm.density) > 960 && (ScreenHeight / dm.density) > 720)
	    {	// layouts designed for 1280x800
			ViewScreenWidth = 1280;
			ViewScreenHeight = 800;
			
			// Within the large class, the offset depends on the exact pixel width: 1280 gives 55,
			// 2560 gives 105, and any other width gives 20.
			if(ScreenWidth == 1280)
			{
				offsetShop = 55;
			}
			else if(ScreenWidth == 2560)
			{
				offsetShop = 105;
			}
			else
			{
				offsetShop = 20;
			}
		} 
	    else if ((ScreenWidth / dm.density) > 640 && (ScreenHeight / dm.density) > 480)
	    {	// layouts designed for 800x480
			// This branch and every later one give the same 800x480 reference and shop offset 15,
			// so only the first test can change the result.
			ViewScreenWidth = 800;
			ViewScreenHeight = 480;
			
			offsetShop = 15;
		} 
	    else if ((ScreenWidth / dm.density) > 470  && (ScreenHeight / dm.density) > 320)
	    {
	 		ViewScreenWidth = 800;
	 		ViewScreenHeight = 480;
	 		
	 		offsetShop = 15;
	 	}
	    else if ((ScreenWidth / dm.density) > 426 && (ScreenHeight / dm.density) > 320)
	    {
	 		ViewScreenWidth = 800;
	 		ViewScreenHeight = 480;
	 		
	 		offsetShop = 15;
	 	} 
		else
	    {
	 		ViewScreenWidth = 800;
	 		ViewScreenHeight = 480;
	 		
	 		offsetShop = 15;
	 	} 
	    
	    // An int pixel count divided by a float gives a float factor; for example, 1920 / 800 is
	    // 2.4.
	    ScaleWidthFactor =  ScreenWidth/ViewScreenWidth;
	    ScaleHeightFactor =  ScreenHeight/ViewScreenHeight;
	}

	// finding specific labels
	public static TextView GetLabel(View _view, LocalizationView _viewID, int _labelID)
	{
			// Finds the label in _view by resource ID rather than through the cached arrays. A
			// _labelID outside the enum's range throws from values()[...]. Labels without a case
			// here, such as POPUP_TYPE_1_SMALL_HEADER or SFX_INGAME, fall out of the switch and
			// return null.
			switch (_viewID)
			{
				case GLOBAL:
					GlobalView labelID = GlobalView.values()[_labelID];					
					switch (labelID)
					{
						case HEADER:
							return (TextView) _view.findViewById(R.id.header);

						case LOADING:
							return (TextView) _view.findViewById(R.id.loading);
							
						case POPUP_TYPE_1_INFO_BLOCK:
							return (TextView) _view.findViewById(R.id.PopupType1InfoBlock);
							
						case POPUP_TYPE_2_LARGE_HEADER:
							return (TextView) _view.findViewById(R.id.PopupType2LargeHeader);
							
						case POPUP_TYPE_2_INFO_BLOCK:
							return (TextView) _view.findViewById(R.id.PopupType2InfoBlock);
							
						case POPUP_TYPE_3_LARGE_HEADER:
							return (TextView) _view.findViewById(R.id.PopupType3LargeHeader);
							
						case CUSTSCENE_LOWER:
							return (TextView) _view.findViewById(R.id.CutsceneLower);
					}
					break;
				case OPTIONS:
					OptionsView optionsLabelID = OptionsView.values()[_labelID];				
					switch (optionsLabelID)
					{
						case SFX:
							return (TextView) _view.findViewById(R.id.SFX_Options);

						case MUSIC:
							return (TextView) _view.findViewById(R.id.MUSIC_Options);
							
						case CONTROLS_TITLE:
							return (TextView) _view.findViewById(R.id.Controls_title);

						case CONTROLS_IN_GAME:
							return (TextView) _view.findViewById(R.id.Controls_in_game);
							
						case CREDITS:
							return (TextView) _view.findViewById(R.id.Credits);
							
						case DATA_WIPE_SMALL_HEADER:
							return (TextView) _view.findViewById(R.id.Data_wipe_small_header);
						
						case DATA_WIPE_LARGE_HEADER:
							return (TextView) _view.findViewById(R.id.Data_wipe_large_header);
							
						case DATA_WIPE_INFO_LINE:
							return (TextView) _view.findViewById(R.id.Data_wipe_info_line);
							
						case DATA_WIPE_INFO_BLOCK:
							return (TextView) _view.findViewById(R.id.Data_wipe_info_block);
					}
					break;
				case SHOP:
					ShopView shopLabelID = ShopView.values()[_labelID];				
					switch (shopLabelID)
					{
						case PARTICLES_TAB:
							return (TextView) _view.findViewById(R.id.fireworksTab1);

						case BURST_EFFECTS_TAB:
							return (TextView) _view.findViewById(R.id.fireworksTab2);
							
						case COLORS_TAB:
							return (TextView) _view.findViewById(R.id.fireworksTab3);
							
						case HEAD_TAB:
							return (TextView) _view.findViewById(R.id.accesoriesTab1);
							
						case FACE_TAB:
							return (TextView) _view.findViewById(R.id.accesoriesTab2);

						case UPPER_TAB:
							return (TextView) _view.findViewById(R.id.accesoriesTab3);
							
						case SHIRT_TAB:
							return (TextView) _view.findViewById(R.id.accesoriesTab4);
							
						case LOWER_TAB:
							return (TextView) _view.findViewById(R.id.accesoriesTab5);
							
						case BUNDLE_1:
							return (TextView) _view.findViewById(R.id.foxfireBundle1);

						case BUNDLE_2:
							return (TextView) _view.findViewById(R.id.foxfireBundle2);
						
						case BUNDLE_3:
							return (TextView) _view.findViewById(R.id.foxfireBundle3);
						
						case BUNDLE_4:
							return (TextView) _view.findViewById(R.id.foxfireBundle4);

						case BUY:
							return (TextView) _view.findViewById(R.id.buyLabel);
						
					}
					break;
				case GAMEPLAY:
					GameplayView gameplayLabelID = GameplayView.values()[_labelID];
					switch (gameplayLabelID)
					{
						case CUTSCENE:
							return (TextView) _view.findViewById(R.id.CutsceneBox);
						case RESULTS:
							return (TextView) _view.findViewById(R.id.ResultsText);
						case TOTAL_2_ROWS:
							return (TextView) _view.findViewById(R.id.TotalText2ndRow);
						case TOTAL_3_ROWS:
							return (TextView) _view.findViewById(R.id.TotalText3rdRow);
					}
					break;
				case SOCIAL:
					SocialView socialLabelID = SocialView.values()[_labelID];
					switch (socialLabelID)
					{
						case FB_ACHIEVEMENTS_TAB:
							return (TextView) _view.findViewById(R.id.achievementsTab);
						case FB_HIGHSCORES_TAB:
							return (TextView) _view.findViewById(R.id.highscoresTab);
						case POST:
							return (TextView) _view.findViewById(R.id.postLabel);
						case TWEET:
							return (TextView) _view.findViewById(R.id.tweetLabel);
						case PREVIEW:
							return (TextView) _view.findViewById(R.id.previewLabel);
						case TITLE:
							return (TextView) _view.findViewById(R.id.pageTitle);
						case DESCRIPTION:
							return (TextView) _view.findViewById(R.id.descriptionLabel);
						case SCORE:
							return (TextView) _view.findViewById(R.id.scoreLabel);
					}
					break;
				default:
					break;
			}
			return null;
	}
	
	/**
	 * -1 means not yet computed. GetLanguageIndex fills it on its first call.
	 */
	private static int langIndex = -1;
	/**
	 * Gates the UnitySendMessage calls that check it. While it is false, PlayHaven rewards are
	 * stored for checkSendReward instead of being sent.
	 */
	public static boolean recieverAdded = false;
	/**
	 * Lets onResume skip the resume interstitial on the first resume in which an ad flag is on.
	 */
	public static boolean firstResume = true;

	
	/**
	 * Computed once and cached, so a locale change after the first call is not seen. It matches
	 * with contains on the language code, in the order below, and an unlisted language falls back
	 * to 0. For example, fr gives 1 and pt gives 10.
	 */
	public static int GetLanguageIndex()
	{
		if (langIndex != -1)
			return langIndex;

		langIndex = 0;
	
		String lang = GetLanguage();
		
		if (lang.contains("en"))		langIndex = 0;
		else if (lang.contains("fr"))	langIndex = 1;
		else if (lang.contains("it"))	langIndex = 2;
		else if (lang.contains("de"))	langIndex = 3;
		else if (lang.contains("es"))	langIndex = 4;
		else if (lang.contains("ja"))	langIndex = 5;
		else if (lang.contains("ko"))	langIndex = 6;
		else if (lang.contains("ru"))	langIndex = 7;
		else if (lang.contains("fi"))	langIndex = 8;
		else if (lang.contains("zh"))	langIndex = 9;
		else if (lang.contains("pt"))	langIndex = 10;

		return langIndex;
	}
	
	public static String GetLanguage()
	{
        return Locale.getDefault().getLanguage();
    }
	
	/**
	 * True for indices 0 to 4 (en, fr, it, de, es), and also for any unlisted language, since that
	 * maps to 0.
	 */
	public static boolean IsEFIGS()
	{
		return GetLanguageIndex() <= 4;
	}
	
	/**
	 * Multiplies each label's current RelativeLayout margins by ScaleWidthFactor horizontally and
	 * ScaleHeightFactor vertically, truncating to int. It reads the margins already set, so each
	 * call scales the result of the previous call. For example, a left margin of 100 with factor
	 * 2.4 becomes 240.
	 */
	public static void ScaleLabels(int _viewID, int _offset)
	{	
		// View 0 scales the global labels. Other IDs use row _viewID - 1, and a non-zero offset
		// goes only to that row.
		if(_viewID == 0)
		{
			if(globalLocalizationTV != null)
			{
				for(int i = 0 ; i < globalLocalizationTV.length; i++)
				{
					if (globalLocalizationTV[i] != null)
					{
						if(debugging)
						{
							Log.i("RESIZE" , "globalLocalizationTV[i].getX() " + globalLocalizationTV[i].getLeft());
						}
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) globalLocalizationTV[i].getLayoutParams();
						lp.setMargins((int) (lp.leftMargin*ScaleWidthFactor),(int) (lp.topMargin*ScaleHeightFactor),(int) (lp.rightMargin*ScaleWidthFactor), (int) (lp.bottomMargin*ScaleHeightFactor)); 
						globalLocalizationTV[i].setLayoutParams(lp);
					}
				}
			}
		}
		else
		{
			if(_offset == 0) 
			{
				if(localizationTV != null)
				{				
					for(int i = 0 ; i < localizationTV[_viewID - 1].length; i++)
					{
						if (localizationTV[_viewID - 1] != null)
						{
							if(debugging)
							{
								Log.i("RESIZE" , "localizationTV[i].getX() " + localizationTV[_viewID - 1][i].getLeft());
							}
							
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) localizationTV[_viewID - 1][i].getLayoutParams();
							lp.setMargins((int) (lp.leftMargin*ScaleWidthFactor),(int) (lp.topMargin*ScaleHeightFactor),(int) (lp.rightMargin*ScaleWidthFactor), (int) (lp.bottomMargin*ScaleHeightFactor)); 
							localizationTV[_viewID - 1][i].setLayoutParams(lp);
						}
					}			
				}
			}
			else
			{
				if(localizationTV != null)
				{				
					for(int i = 0 ; i < localizationTV[_viewID - 1].length; i++)
					{
						if (localizationTV[_viewID - 1] != null)
						{
							if(debugging)
							{
								Log.i("RESIZE" , "localizationTV[i].getX() " + localizationTV[_viewID - 1][i].getLeft());
							}
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) localizationTV[_viewID - 1][i].getLayoutParams();
							
							// the last label of the view gets no offset
							if(i < localizationTV[_viewID - 1].length-1)
							{
								// The offset is added after scaling: a shop label with left margin
								// 100 on a 1920-pixel-wide 800x480-class screen gets 100 * 2.4 +
								// 15 = 255.
								lp.setMargins((int) (lp.leftMargin*ScaleWidthFactor+_offset),(int) (lp.topMargin*ScaleHeightFactor),(int) (lp.rightMargin*ScaleWidthFactor), (int) (lp.bottomMargin*ScaleHeightFactor)); 
							}
							else
							{
								lp.setMargins((int) (lp.leftMargin*ScaleWidthFactor),(int) (lp.topMargin*ScaleHeightFactor),(int) (lp.rightMargin*ScaleWidthFactor), (int) (lp.bottomMargin*ScaleHeightFactor)); 
							}
								
							localizationTV[_viewID - 1][i].setLayoutParams(lp);
						}
					}			
				}
			}
		}
		 
	}
	
	/**
	 * Marks the view as created or current without posting anything, and rescales its labels
	 * immediately, so it has to run on the main thread. The label runnables call it when the label
	 * arrays they need are null.
	 */
	public static void ReattachView(int _viewID)
	{
		if (_viewID == 0)
		{
			globalViewCreated = true;
		}
		else
		{
			currentViewID = _viewID;
		}
		
		LocalizationView viewID = localizationViewValues[_viewID];

		switch ( viewID )
		{
		case SHOP:			
			ScaleLabels(_viewID, offsetShop);
			break;
		default:
			ScaleLabels(_viewID, 0);
			break;
		}
	}
	
	/**
	 * The Set* methods run on the caller's thread and only enqueue; the consumer thread started by
	 * UpdateLocalizationLabels applies the requests in order. onCreate starts that thread only for
	 * non-EFIGS languages, and without it requests just pile up.
	 */
	public static void SetAttachView(int _viewID)
	{
		LabelOperation op = instance.new LabelOperation(LabelAction.ATTACH_VIEW, _viewID);
		labelOperations.add(op);
	}
	
	public static void SetDetachView(int _viewID)
	{
		LabelOperation op = instance.new LabelOperation(LabelAction.DETACH_VIEW, _viewID);
		labelOperations.add(op);	
	}
	
	/**
	 * _status 1 hides the label; any other value shows it.
	 */
	public static void SetLabelHidden(int _viewID, int _labelID , int _status)
	{
		boolean  hidden =  _status == 1;
		LabelOperation op = instance.new LabelOperation(LabelAction.SET_LABEL_HIDDEN, _viewID, _labelID, hidden);
		labelOperations.add(op);
	}
	
	public static void SetLabelText(int _viewID , int _labelID , String _textID)
	{
		LabelOperation op = instance.new LabelOperation(LabelAction.SET_LABEL_TEXT, _viewID, _labelID, _textID);
		labelOperations.add(op);
	}
	
	/**
	 * Enqueues only when no ID is recorded yet, or when the text ID does not contain the recorded
	 * one; the ID is then recorded. Example: after ID_A1, calls with ID_A1 or ID_A12 are dropped
	 * and a call with ID_B2 is queued. The request is queued as SET_LABEL_TEXT, so the consumer
	 * handles it through LoadLabelText. The 50 ms sleep blocks the calling thread.
	 */
	public static void SetLabelTextSubstr(int _viewID, int _labelID, int _start, int _length, String _textID)
	{
		if(idStrToDrawLetterByLetter == null || idStrToDrawLetterByLetter.length() <= 0 || !_textID.contains(idStrToDrawLetterByLetter))
		{
			idStrToDrawLetterByLetter = _textID;
			
			LabelOperation op = instance.new LabelOperation(LabelAction.SET_LABEL_TEXT, _viewID, _labelID, _textID, _start, _length);
			labelOperations.add(op);
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void SetLabelTextFormat(int _viewID, int _labelID, String _textID, String _arg)
	{
		LabelOperation op = instance.new LabelOperation(LabelAction.SET_LABEL_TEXT_FORMAT, _viewID, _labelID, _textID, _arg);
		labelOperations.add(op);

	}
	
	/**
	 * Runs on the main thread through mainThreadHandler. Attaching the current non-global view
	 * again only hides its labels. Switching between two non-global views detaches the old one;
	 * otherwise the global labels are hidden first, and a repeat attach of view 0 stops there.
	 * Labels stay hidden until text or visibility requests follow. Example: with currentViewID 2,
	 * attaching 3 posts DetachView(2) and sets currentViewID to 3.
	 */
	public static void AttachView(final int _viewID)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if(currentViewID  == _viewID && _viewID != 0)
				{
					// Hide all the labels, don't detach
					HideAllLabels(_viewID);
					rl.requestLayout();
					return;
				}
				
				if (currentViewID != _viewID && _viewID != 0 && currentViewID > 0)
				{
					// DetachView posts again, so the old view's labels are hidden on a later
					// main-loop pass, after this runnable returns.
					DetachView(currentViewID);	
				}
				else
				{
					HideAllLabels(0);
					if(_viewID == 0)
					{
						if(globalViewCreated)
							return;
					}
				}
				
				if (_viewID == 0)
				{
					globalViewCreated = true;
				}
				else
				{
					currentViewID = _viewID;
				}
				
				if(debugging)
				{
					Log.i("LABEL", "View " + _viewID + " attached");
				}
				
				rl.requestLayout();
			}
		};
		mainThreadHandler.post(r);
	}
	
	
	/**
	 * Hides every label of the view but leaves currentViewID and globalViewCreated unchanged. A
	 * later AttachView of the same non-global view therefore still treats it as current.
	 */
	public static void DetachView(final int _viewID)
	{
		
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{	
				if(_viewID == 0)
				{
					if(globalLocalizationTV == null)
					{
						return;
					}
					for (int i = 0; i < globalLocalizationTV.length; i++)
					{
						RefreshVisibilityNow(_viewID, i, 1);
					}	
				}
				else			
				{
					if(localizationTV == null)
					{
						return;
					}
					for (int i = 0; i < localizationTV[_viewID - 1].length; i++)
					{
						localizationTV[_viewID - 1][i].setVisibility(View.INVISIBLE);
					}			
				}
					
				rl.requestLayout();
			}
		};
		mainThreadHandler.post(r);
	}
	
	/**
	 * Changes views directly, so it is only called from AttachView's runnable, which already runs
	 * on the main thread.
	 */
	public static void HideAllLabels(int _viewID)
	{
		if(_viewID == 0)
		{
			if(globalLocalizationTV == null)
				return;
			for (int i = 0; i < globalLocalizationTV.length; i++)
			{
				RefreshVisibilityNow(_viewID,i,1);
			}	
		}
		else			
		{
			if(localizationTV == null)
				return;
			for (int i = 0; i < localizationTV[_viewID - 1].length; i++)
			{
				RefreshVisibilityNow(_viewID,i,1);
			}			
		}
	}
	
	/**
	 * A synchronous form of RefreshVisibility that takes an int status: 1 hides and anything else
	 * shows. Callers must already be on the main thread.
	 */
	public static void RefreshVisibilityNow(int _viewID, int _labelID, int status)
	{
		if(debugging)
		{
			Log.i("LABEL", "SET LABEL HIDDEN " + status  + " viewID " + _viewID + " labelID" + _labelID);
		}	
		if(_viewID == 0)
		{
			if(globalLocalizationTV == null)
			{
				ReattachView(_viewID);
			}
			if(globalLocalizationTV[_labelID] != null)
			{	
				if (status == 1)
				{
					globalLocalizationTV[_labelID].setVisibility(View.INVISIBLE);
				}
				else
				{
					globalLocalizationTV[_labelID].setVisibility(View.VISIBLE);
				}
			}
		}
		else if(_viewID > 0)
		{
			if(localizationTV == null)
			{
				ReattachView(_viewID);
			}
			if(_labelID >= localizationTV.length && debugging)
			{
				Log.i("OUT_OF_BOUNDS", "SET LABEL HIDDEN " + status  + " viewID " + _viewID + " currentViewID " + currentViewID+ " labelID" + _labelID);
			}
			if (localizationTV[_viewID - 1][_labelID] != null)
			{
				
				if (status == 1)
				{
					localizationTV[_viewID - 1][_labelID].setVisibility(View.INVISIBLE);
				}
				else
				{
					localizationTV[_viewID - 1][_labelID].setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Posts the change to the main thread, and a negative _viewID posts nothing. A null label is
	 * skipped, and for non-global views the skip is logged.
	 */
	public static void RefreshVisibility(final int _viewID, final int _labelID, final boolean _hidden)
	{
		if(debugging)
		{
			Log.i("LABEL", "SET LABEL HIDDEN " + _hidden  + " viewID " + _viewID + " labelID" + _labelID);
		}	
		if(_viewID == 0)
		{			
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if(globalLocalizationTV == null)
					{
						ReattachView(_viewID);
					}

					if(globalLocalizationTV[_labelID] != null)
					{	
						if(_hidden) 
						{
							if (globalLocalizationTV[_labelID].getVisibility() != View.INVISIBLE) {
							globalLocalizationTV[_labelID].setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							globalLocalizationTV[_labelID].setVisibility(View.VISIBLE);
						}
						rl.requestLayout();
					}					
				}
			};		
			mainThreadHandler.post(r);
		}
		else if(_viewID > 0)
		{	
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if(localizationTV == null)
					{
						ReattachView(_viewID);
					}
					if(_labelID >= localizationTV.length && debugging)
					{
						Log.i("OUT_OF_BOUNDS", "SET LABEL HIDDEN " + _hidden  + " viewID " + _viewID + " currentViewID " + currentViewID + " labelID" + _labelID);
					}					
					
					if (localizationTV[_viewID - 1][_labelID] == null)
					{
						Log.d("localization", "has returned localizationTV[_viewID - 1][_labelID] == null");
					}
					else
					{
						if(_hidden)
						{
							localizationTV[_viewID - 1][_labelID].setVisibility(View.INVISIBLE);
						}
						else
						{
							localizationTV[_viewID - 1][_labelID].setVisibility(View.VISIBLE);
						}
						rl.requestLayout();
												
					}					
				}
			};
			mainThreadHandler.post(r);
		}
		
	}
	
	/**
	 * Resolves text as the name of an R.string field by reflection and posts the result to the
	 * main thread. Empty text clears the label; on the global view it also clears
	 * idStrToDrawLetterByLetter, so the next SetLabelTextSubstr call is queued whatever its ID. An
	 * unknown name leaves id at 0, which hides a global label but shows the name itself on a
	 * non-global one. Non-global labels are always made visible.
	 */
	public static void LoadLabelText(final int _viewID, final int _labelID, final String text)
	{
			if(debugging)
			{
				Log.i("LABEL", "SET LABEL TEXT " + text  + " viewID" + _viewID + " labelID" + _labelID);
			}	
			
			if(_viewID == 0)
			{			
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{		
						// Reattach the view if the current View isnt in the init list.
						if(globalLocalizationTV == null)
						{
							ReattachView(_viewID);
						}

						if(text.length()==0)
						{
							globalLocalizationTV[_labelID].setText("");
							idStrToDrawLetterByLetter = "";
						}
						else
						{

							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID1 " + text);
							}
							
							int id = 0;
							try
							{
								// getField throws NoSuchFieldException for a name with no string
								// resource, and the catch leaves id at 0.
								Field field = R.string.class.getField(text);
								id = field.getInt(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID2 " + text);
							}
							
							if(id == 0)
							{
								globalLocalizationTV[_labelID].setVisibility(View.INVISIBLE);
							
							}
							else
							{
								try 
								{
									globalLocalizationTV[_labelID].setText(id);
									globalLocalizationTV[_labelID].setVisibility(View.VISIBLE);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}							
							rl.requestLayout();
						}
					}
				};
				
				mainThreadHandler.post(r);
			}
			else
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						// Reattach the view if the current View isnt in the init list.
						if(localizationTV == null)
						{
							ReattachView(_viewID);
						}
						
						if (text.length() == 0)
						{
							localizationTV[_viewID - 1][_labelID].setText("");
						}
						else
						{
							int id = 0;
														
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID1 " + text );
							}
							
	
							try
							{
								Field field = R.string.class.getField(text);
								id = field.getInt(null);								
							}
							catch (NoSuchFieldException e)
							{
								Log.e("err", "field: " + text);
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}

							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID2 " + text );
							}
							
							if(id == 0)
							{
								localizationTV[_viewID - 1][_labelID].setText(text);
							}
							else if (text.equals("ID_CREDS_P1"))
							{
								// For ID_CREDS_P1, each ID_VERSION marker in the string is
								// replaced with AppVersion before display.
								String txt = instance.getString(id);						
								txt = txt.replace("ID_VERSION", AppVersion);
								localizationTV[_viewID - 1][_labelID].setText(txt);
							}
							else
							{
								try
								{
									localizationTV[_viewID - 1][_labelID].setText(id);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							localizationTV[_viewID - 1][_labelID].setVisibility(View.VISIBLE);
							localizationTV[_viewID - 1][_labelID].refreshDrawableState();
	
							rl.requestLayout();
						}
					}
				};
				
				mainThreadHandler.post(r);
			}
	}
	
	/**
	 * Follows the same lookup and display rules as LoadLabelText, except that empty text on a
	 * global label does not clear idStrToDrawLetterByLetter.
	 */
	public static void LoadLabelTextSubstr(final int _viewID, final int _labelID, final int start, final int length, final String text)
	{
			if(debugging)
			{
				Log.i("LABEL", "SET LABEL TEXT SUBSTR" + text  + " viewID" + _viewID + " labelID" + _labelID);
			}
			
			if(_viewID == 0)
			{			
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						// Reattach the view if the current View isnt in the init list.
						if(globalLocalizationTV == null)
						{
							ReattachView(_viewID);
						}
						
						if (text.length() == 0)
						{
							globalLocalizationTV[_labelID].setText("");
						}
						else
						{
	
							int id = 0;
							
	
							try
							{
								Field field = R.string.class.getField(text);
								id = field.getInt(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT SUBSTR AFTER GET ID");
							}
							
							if(id == 0)
							{
								globalLocalizationTV[_labelID].setVisibility(View.INVISIBLE);
							}
							else
							{
								try
								{
									globalLocalizationTV[_labelID].setText(id);
									globalLocalizationTV[_labelID].setVisibility(View.VISIBLE);
									
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							rl.requestLayout();							
						}					
					}
				};
				mainThreadHandler.post(r);
			}
			else
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						// Reattach the view if the current View isnt in the init list.
						if(localizationTV == null)
						{
							ReattachView(_viewID);
						}
						
						if (text.length() == 0)
						{
							localizationTV[_viewID - 1][_labelID].setText("");
						}
						else
						{
							int id = 0;
							
	
							try
							{
								Field field = R.string.class.getField(text);
								id = field.getInt(null);
								
							}
							catch (NoSuchFieldException e)
							{
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}
							
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID");
							}
							
							if(id == 0)
							{
								localizationTV[_viewID - 1][_labelID].setText(text);
							}
							else if (text.equals("ID_CREDS_P1"))
							{
								String txt = instance.getString(id);						
								txt = txt.replace("ID_VERSION", AppVersion);
								localizationTV[_viewID - 1][_labelID].setText(txt);
							}
							else
							{
								try
								{
									localizationTV[_viewID - 1][_labelID].setText(id);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							localizationTV[_viewID - 1][_labelID].setVisibility(View.VISIBLE);
							localizationTV[_viewID - 1][_labelID].refreshDrawableState();
							rl.requestLayout();
						}					
					}
				};
				mainThreadHandler.post(r);
			}
	}
	
	/**
	 * Looks up textID as LoadLabelText does, then replaces every %@ in the string with arg; for
	 * example, Best: %@ with 120 becomes Best: 120. An unknown ID hides a global label and shows
	 * the raw ID on a non-global one. arg must not be null, because String.replace throws on a
	 * null replacement.
	 */
	public static void LoadLabelTextFormat(final int _viewID, final int _labelID, final String textID, final String arg)
	{
			if(debugging)
			{
				Log.i("LABEL", "SET LABEL TEXT FORMAT " + textID  +" arg " + arg+ " viewID" + _viewID + " labelID" + _labelID);
			}
			
			if(_viewID == 0)
			{			
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						// Reattach the view if the current View isnt in the init list.
						if(globalLocalizationTV == null)
						{
							ReattachView(_viewID);
						}
						
						if (textID.length() == 0)
						{
							globalLocalizationTV[_labelID].setText("");
						}
						else
						{
	
							int id = 0;
							
	
							try
							{
								Field field = R.string.class.getField(textID);
								id = field.getInt(null);
								
							}
							catch (NoSuchFieldException e)
							{
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}
							
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID");
							}
							
							if(id == 0)
							{
								globalLocalizationTV[_labelID].setVisibility(View.INVISIBLE);
							}
							else
							{
								String formattedText = instance.getString(id);
								// String.replace substitutes every occurrence, so a string
								// containing two %@ markers gets arg twice.
								formattedText = formattedText.replace("%@", arg);
								globalLocalizationTV[_labelID].setText(formattedText);
																
								globalLocalizationTV[_labelID].setVisibility(View.VISIBLE);
							}

							rl.requestLayout();
							
						}					
					}
				};
				
				mainThreadHandler.post(r);
			}
			else
			{
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						// Reattach the view if the current View isnt in the init list.
						if(localizationTV == null)
						{
							ReattachView(_viewID);
						}
						
						if (textID.length() == 0)
						{
							localizationTV[_viewID - 1][_labelID].setText("");
						}
						else
						{
	
							int id = 0;
							
	
							try
							{
								Field field = R.string.class.getField(textID);
								id = field.getInt(null);
								
							}
							catch (NoSuchFieldException e)
							{
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}
							
							if(debugging)
							{
								Log.i("LABEL", "SET LABEL TEXT AFTER GET ID");
							}

							if(id == 0)
							{
								localizationTV[_viewID - 1][_labelID].setText(textID);
							}
							else
							{
								String formattedText = instance.getString(id);
								formattedText = formattedText.replace("%@", arg);
								localizationTV[_viewID - 1][_labelID].setText(formattedText);							
							}
							localizationTV[_viewID - 1][_labelID].setVisibility(View.VISIBLE);
							localizationTV[_viewID - 1][_labelID].refreshDrawableState();
							rl.requestLayout();
							
						}					
					}
				};
				
				mainThreadHandler.post(r);
			}
	}

	/**
	 * Returns the length of the localized string for text and caches that string in
	 * textToDrawLetterByLetter. The lookup is skipped, and the cached length returned, while an ID
	 * recorded by SetLabelTextSubstr is contained in text and a string is cached. A name with no
	 * resource returns 0 and leaves the cache unchanged. Example: with ID_A1 recorded and its
	 * 40-character string cached, a call with ID_A1 returns 40 without reflection.
	 */
	public static int SetLabelTextLength(String text)
	{		
		if(idStrToDrawLetterByLetter == null ||  text.contains(idStrToDrawLetterByLetter) == false || textToDrawLetterByLetter == null)
		{
			if (debugging)
			{
				Log.i("CUTSCENE", "TEXT_ID " + text);
			}
			
			int id 			= 0;
			
			try
			{
				Field field = R.string.class.getField(text);
				id = field.getInt(null);
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			
			if(id == 0)
			{
				return 0;
			}
			else
			{
				textToDrawLetterByLetter = instance.getString(id);
			}
		}
			
		return textToDrawLetterByLetter.length();		  
	}
	
	/**
	 * Returns the key unchanged when no string resource has that name, so callers cannot tell a
	 * missing key from a string equal to its own name.
	 */
	public static String GetLocalizedText(String text)
	{
		if (debugging)
		{
			Log.i("LABEL", "GET TEXT_ID " + text);
		}
		
		int id 			= 0;
		
		try
		{
			Field field = R.string.class.getField(text);
			id = field.getInt(null);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		if (id == 0)
			return text;
		else
			return instance.getString(id);
	}

	/**
	 * Returns 0 for a missing key, whereas GetLocalizedText returns the key itself.
	 */
	public static int GetLocalizedTextLength(String text)
	{
		if (debugging)
		{
			Log.i("LABEL", "GET TEXT_ID " + text);
		}
		
		int id 			= 0;
		
		try
		{
			Field field = R.string.class.getField(text);
			id = field.getInt(null);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		if (id == 0)
			return 0;
		else
			return instance.getString(id).length();
	}

	/**
	 * Opens a fixed store search URI with an ACTION_VIEW intent started from the activity.
	 */
	public static void LaunchMNG(int _viewID)
	{		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=com.namconetworks+%7C%7C+com.vellafen&c=apps"));
		instance.startActivity(browserIntent);
	}

	/**
	 * Does nothing while a controller is connected. With an ad flag on, it may first retry
	 * NMALib.init. It then opens the PlayHaven placement for app_start or win_screen placements,
	 * whose rewards return through onActivityResult under REWARD_ID. Unless the full version is
	 * set or chartboostad is on, it also launches an NMALib interstitial.
	 */
	public static void JF_AdManager_LaunchInterstitial(String placement)
	{	
		if (mogaConnectionState != MogaConnectionState.CONNECTED)
		{
			if (playhaven || samsung || chartboost)
			{
		        // Init runs here only when onCreate had no network and the network is now
		        // available. Clearing callNMAInit limits this to a single retry.
		        if ((callNMAInit==true) && IAPManagerMain.isNetworkAvailable() && (chartboostad==false))
		        {
		            NMALib.init(NMA_APPLICATION_ID, NMALib.Store.GOOGLE_PLAY, instance, rl);
		            callNMAInit = false;
		        }
		        
				if(playhaven == true)
				{
					if ((placement.contains("app_start")) || (placement.contains("win_screen")))
					{
						instance.startActivityForResult(FullScreen.createIntent(instance, placement), REWARD_ID);
					}
				}

				if (isFullVersion() == false)
				{
					if(debugging)
					{
						Log.d("RocketFoxActivity", "Launching interstitial.Placement: " + placement);
					}
					
					if(chartboostad == false)
					{
						NMALib.launchInterstitial(placement);
					}
				}
			}
			else
			{
				if(debugging)
				{
					Log.d("RocketFoxActivity", "Not Launching interstitial(Full Version)");
				}
			}
		}
	}
	
	/**
	 * Requires three things: no controller connected, the flurryad build flag on, and the full
	 * version not set.
	 */
	public static void JF_AdManager_LaunchFlurryAd()
	{	
		if (mogaConnectionState != MogaConnectionState.CONNECTED)
		{
			if(flurryad == true)
			{
				if (isFullVersion() == false)
				{
					if(debugging)
					{
						Log.d("RocketFoxActivity", "Launching Flurry Ad");
					}
					FlurryManager.LaunchFlurryAd();
				}
			}
			else
			{
				if(debugging)
				{
					Log.d("RocketFoxActivity", "Not Launching Flurry Ad");
				}  
			}  
		}
    }
	
	/**
	 * Only caches the interstitial; the delegate's didCacheInterstitial shows it once loaded.
	 * Unlike the interstitial and Flurry launchers, it does not check the controller state.
	 */
	public static void JF_AdManager_LaunchChartboostAd(String placement)
	{
		if(chartboostad == true)
		{
			if (isFullVersion() == false)
			{
				if(debugging)
				{
					Log.d("RocketFoxActivity", "Launching Chartboost Ad");
				}
	            Chartboost.cacheInterstitial(placement);
			}
		}
		else
		{
			if(debugging)
			{
				Log.d("RocketFoxActivity", "Not Launching Chartboost Ad");
			}  
		}      
	}
	
	/**
	 * The flag is changed through runOnUiThread because the window may only be touched from the UI
	 * thread.
	 */
	public static void ScreenOnFlag(boolean flag)
	{
		if (flag == true)
		{
	        instance.runOnUiThread(new Runnable() {
	            public void run()
	            {
	                instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
	        });
		}
		else
		{
	        instance.runOnUiThread(new Runnable() {
	            public void run()
	            {
	                instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
	        });
		}        
	}

	/**
	 * With chartboostad on, the PlayHaven placement is opened with startActivity rather than for a
	 * result, so no reward comes back through onActivityResult.
	 */
	public static void JF_AdManager_LaunchMoreGames(String placement)
	{	
		if(debugging)
		{
			Log.d("RocketFoxActivity", "Launching More Games interstitial.Placement: " + placement);
		}
		
        if ((callNMAInit==true) && IAPManagerMain.isNetworkAvailable() && (chartboostad==false))
        {
            NMALib.init(NMA_APPLICATION_ID, NMALib.Store.GOOGLE_PLAY, instance, rl);
            callNMAInit = false;
        }

		
		if (playhaven || samsung || chartboost)
		{
			if(chartboostad == false)
			{
				NMALib.launchMoreGames();
			}
			else
			{
				if(playhaven == true)
				{
					instance.startActivity(FullScreen.createIntent(instance, placement));
				}
			}
		}
	}

	/**
	 * Forwards the pause to each enabled library after the superclass handles it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (debugging == true)
		{
			Log.e("RocketFoxActivity", "OnPause begin");
		}	

		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
				NMALib.onPause();
			}
		}		
		
		if (mController != null)
		{
		    mController.onPause();
		}

		if (chartboostad == true)
		{
			Chartboost.onPause(this);
		}
	}
	
	/**
	 * Shows a resume interstitial on each resume after the first, while an ad flag is on and
	 * chartboostad is off. firstResume is static, so the resume it skips is the first one in the
	 * process. The placement is game_resume_paid for the full version and game_resume otherwise.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();    

		if (mController != null)
		{
			mController.onResume();		
		}

		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
				NMALib.onResume();
			}
		}

		if (playhaven || samsung || chartboost)
		{
			if (!firstResume)
			{
				if (debugging)
				{
					Log.e("RocketFoxActivity", "OnResume begin");
				}
				if (chartboostad == false)
				{
					NMALib.launchInterstitial(isFullVersion() ? "game_resume_paid" : "game_resume");
				}
				
			}	
			else
			{
				firstResume = false;				
			}
		}
		
		if (chartboostad == true)
		{
			Chartboost.onResume(this);
		}
	}
	
	/**
	 * Shuts down the controller and the libraries before super.onDestroy runs.
	 */
	@Override
	protected void onDestroy(){
		if (mController != null)
		{
	        mController.exit();
		}

		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
				NMALib.onDestroy();
			}
		}
		
		FlurryManager.EndSession();		
	    IAPManagerRF.onDestroy();
	    
	    if (chartboostad == true)
		{
			Chartboost.onDestroy(this);
		}
	    
	    super.onDestroy();
	}
	
	/**
	 * IAPManagerRF receives the current layout from getLayout() on each start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
		  		NMALib.onStart();
			}
		}

		IAPManagerRF.onStart(this.getLayout());
		
		if (chartboostad == true)
		{
			Chartboost.onStart(this);
		}
	}
	
	/**
	 * Sends SetFirstLaunch to the game on every stop, but only once the receiver exists.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (recieverAdded == true)
		{
			UnityPlayer.UnitySendMessage("Message Reciever","SetFirstLaunch", "");
		}

		if (playhaven || samsung || chartboost)
		{
			if (chartboostad == false)
			{
				NMALib.onStop();
			}
		}

		IAPManagerRF.onStop();
	  
		if (chartboostad == true)
		{
			Chartboost.onStop(this);
		}
	  
	}

	/**
	 * The last focus state reported to onWindowFocusChanged.
	 */
	public boolean hasFocus = true;
	
	/**
	 * When a controller exists, zeroes the four axes so a stick held while focus changes does not
	 * stay deflected. The game receives PauseIfInGame with false on focus loss and true on gain,
	 * without a check of recieverAdded.
	 */
	@Override
	public void onWindowFocusChanged(boolean focused)
	{	
		if(mController != null)
		{
			PMControllerState.x0_analog = 0.0f;
			PMControllerState.y0_analog = 0.0f;
			PMControllerState.x1_analog = 0.0f;
			PMControllerState.y1_analog = 0.0f;
		}
		
		hasFocus = focused;
		
		if (hasFocus == false)
		{
			UnityPlayer.UnitySendMessage("Message Reciever","PauseIfInGame", "false");
		}
		else if (hasFocus == true)
		{
			UnityPlayer.UnitySendMessage("Message Reciever","PauseIfInGame", "true");
		}

		super.onWindowFocusChanged(focused);
	}
	
    /**
     * Holds the same three strings that the UnitySendMessage calls here take: target object,
     * method name and argument.
     */
    public static class UnityMessage
	{
		public String reciever;
		public String method;
		public String argument;
		public UnityMessage(String r, String m, String a)
		{
			reciever = r;
			method = m;
			argument = a;
		}
	}
	
	/**
	 * Returns the value of the first attribute on the current tag whose name matches exactly (the
	 * match is case-sensitive), or null if none does. The parser must be positioned on a
	 * START_TAG.
	 */
	private String getStringValue(XmlResourceParser buildXML, String attribute)
	{
		for (int i = 0; i < buildXML.getAttributeCount(); i++) 
		{ 
	        String attrname = buildXML.getAttributeName(i); 
	        String attributeValue = buildXML.getAttributeValue(i); 
	        if(attrname.equals(attribute))
	        {
	        	return attributeValue;
	        }
		}
		
		return null;
	}
	
	/**
	 * A missing attribute keeps defaultValue. A present value counts as true only if it equals
	 * true ignoring case, so yes or 1 give false.
	 */
	private boolean getBoolValue(XmlResourceParser buildXML, String attribute, boolean defaultValue)
	{
		String value = getStringValue(buildXML, attribute);
		return value != null ? value.equalsIgnoreCase("true") : defaultValue;
	}
	
	/**
	 * Vibrate mode counts as silent. Any failure while reading the ringer mode reports not silent.
	 */
	public boolean isSilent()
	{
		boolean silent = false;
		try
		{
			int ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
			silent = (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE);
		}
		catch (Exception e)
		{}
		return silent;
	}
	
	/**
	 * Tag names in the build XML are compared ignoring case, and each flag is read from its
	 * enabled attribute.
	 */
	private static final String BUILD_PLAYHAVEN_TAG						= "playhaven";
	private static final String BUILD_PLAYHAVEN_TAG_ENABLED_ATT			= "enabled";

	private static final String BUILD_CHARTBOOST_TAG					= "chartboost";
	private static final String BUILD_CHARTBOOST_TAG_ENABLED_ATT		= "enabled";

	private static final String BUILD_FLURRYAD_TAG						= "flurryad";
	private static final String BUILD_FLURRYAD_TAG_ENABLED_ATT			= "enabled";
	
	private static final String BUILD_CHARTBOOSTAD_TAG					= "chartboostad";
	private static final String BUILD_CHARTBOOSTAD_TAG_ENABLED_ATT		= "enabled";
	
	private static final String BUILD_MOGA_TAG							= "moga";
	private static final String BUILD_MOGA_TAG_ENABLED_ATT				= "enabled";
	
	private static final String BUILD_FREEMIUM_TAG						= "freemium";
	private static final String BUILD_FREEMIUM_TAG_ENABLED_ATT			= "enabled";
	
	private static final String BUILD_SAMSUNG_TAG						= "samsung";
	private static final String BUILD_SAMSUNG_TAG_ENABLED_ATT			= "enabled";
	
	private static final String BUILD_QUALITY_TAG						= "quality";
	private static final String BUILD_QUALITY_TAG_VALUE_ATT				= "value";
	
	private static final String BUILD_NUSDK_TAG							= "nusdk";
	private static final String BUILD_NUSDK_TAG_ENABLED_ATT				= "enabled";
	
	private static final String BUILD_BNINSTORETEST_TAG					= "bninstoretest";
	private static final String BUILD_BNINSTORETEST_TAG_ENABLED_ATT		= "enabled";
	
	private static final String BUILD_DRM_TEST_TAG						= "bndrmtest";
	private static final String BUILD_DRM_TEST_TAG_ENABLED_ATT			= "enabled";

	private static final String BUILD_DEBUG_TAG							= "debug";
	private static final String BUILD_DEBUG_ENABLED_ATT					= "enabled";

	private static final String BUILD_NOOK_TAG							= "nook";
	private static final String BUILD_NOOK_ENABLED_ATT					= "enabled";

	private static final String BUILD_FLURRY_TAG						= "Flurry";
	private static final String BUILD_FLURRY_KEY_ATT					= "key";
	/**
	 * Stays null when the XML has no Flurry tag, and is passed unchanged to FlurryManager.init.
	 */
	private static String s_flurryKey									= null;
	
	/**
	 * A reward held while the receiver is not ready. checkSendReward sends it and clears it.
	 */
	public static boolean rewardAvailable = false;
	public static int rewardQuantity = 0;

	/**
	 * Request code for PlayHaven full-screen placements. onActivityResult uses it to keep reward
	 * results away from IAPManagerRF.
	 */
	private static final int REWARD_ID = 10001;
	
	/**
	 * Build flags, false until LoadBuildSettings sets them from the XML.
	 */
	public static boolean nusdk = false;
	public static boolean samsung = false;
	public static boolean playhaven = false;
	/**
	 * Copies of the configured values. A controller connect clears playhaven and chartboost, and a
	 * disconnect restores them from these copies.
	 */
	public static boolean playhaven_orig = false;
	public static boolean chartboost = false;
	public static boolean chartboost_orig = false;
	public static boolean flurryad = false;
	public static boolean chartboostad = false;
	private static boolean nook = false;
	public static boolean bninstoretest = false;
	public static boolean bndrmtest = false;
	/**
	 * Turns on the verbose logging blocks; it is read from the debug tag.
	 */
	public static boolean debugging = false;
	
	/**
	 * Walks the XML resource with a pull parser and sets a flag for each recognized START_TAG. A
	 * repeated tag overwrites the earlier value when it carries the attribute. A parse or IO error
	 * stops reading silently and keeps the flags read so far. The parser is closed in every case.
	 */
	private void LoadBuildSettings(int xmlFileId)
	{
		 XmlResourceParser buildXML = getResources().getXml(xmlFileId);
		 
		 try{
			int eventType;
	        while ((eventType = buildXML.next()) != XmlResourceParser.END_DOCUMENT)
	        {
	    		
	        	switch(eventType)
				{
	                case XmlPullParser.START_TAG:
	                    String tagName  = buildXML.getName();
	                    // freemium is tested in its own if, outside the else-if chain that
	                    // follows. Each other tag matches at most one branch.
	                    if (tagName.equalsIgnoreCase(BUILD_FREEMIUM_TAG))
	                    {
	                    	freemium = getBoolValue(buildXML, BUILD_FREEMIUM_TAG_ENABLED_ATT, freemium);
	                    }
	                    if (tagName.equalsIgnoreCase(BUILD_PLAYHAVEN_TAG))
	                    {
	                    	playhaven = getBoolValue(buildXML, BUILD_PLAYHAVEN_TAG_ENABLED_ATT, playhaven);
	                    	playhaven_orig = playhaven;
	                    }
	                    else if (tagName.equalsIgnoreCase(BUILD_CHARTBOOST_TAG))
	                    {
	                    	chartboost = getBoolValue(buildXML, BUILD_CHARTBOOST_TAG_ENABLED_ATT, chartboost);
	                    	chartboost_orig = chartboost;
	                    }
	                    else if (tagName.equalsIgnoreCase(BUILD_FLURRYAD_TAG))
	                    {
	                    	flurryad = getBoolValue(buildXML, BUILD_FLURRYAD_TAG_ENABLED_ATT, flurryad);
	                    }
	                    else if (tagName.equalsIgnoreCase(BUILD_CHARTBOOSTAD_TAG))
	                    {
	                    	chartboostad = getBoolValue(buildXML, BUILD_CHARTBOOSTAD_TAG_ENABLED_ATT, chartboostad);
	                    }	                    
	                    else if(tagName.equalsIgnoreCase(BUILD_SAMSUNG_TAG))
	                    {
	                    	samsung = getBoolValue(buildXML, BUILD_SAMSUNG_TAG_ENABLED_ATT, samsung);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_MOGA_TAG))
	                    {
	                    	moga = getBoolValue(buildXML, BUILD_MOGA_TAG_ENABLED_ATT, moga);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_QUALITY_TAG))
	                    {
	                    	String qualitystr = getStringValue(buildXML, BUILD_QUALITY_TAG_VALUE_ATT);
	                    	if(qualitystr != null)
	                    	{
	                    		// The value must name a Quality (low, medium or high, in any
	                    		// case). Otherwise valueOf throws IllegalArgumentException, which
	                    		// neither catch below handles.
	                    		quality = Quality.valueOf(qualitystr.toUpperCase()); 
	                    	}
	                    }else if(tagName.equalsIgnoreCase(BUILD_NUSDK_TAG))
	                    {
	                    	nusdk = getBoolValue(buildXML, BUILD_NUSDK_TAG_ENABLED_ATT, nusdk);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_BNINSTORETEST_TAG))
	                    {
	                    	bninstoretest = getBoolValue(buildXML, BUILD_BNINSTORETEST_TAG_ENABLED_ATT, bninstoretest);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_DRM_TEST_TAG))
	                    {
	                    	bndrmtest = getBoolValue(buildXML, BUILD_DRM_TEST_TAG_ENABLED_ATT, bndrmtest);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_DEBUG_TAG))
	                    {
	                    	debugging = getBoolValue(buildXML, BUILD_DEBUG_ENABLED_ATT, debugging);
	                    }
	                    else if(tagName.equalsIgnoreCase(BUILD_NOOK_TAG))
	                    {
	                    	nook = getBoolValue(buildXML, BUILD_NOOK_ENABLED_ATT, nook);
	                    }
	                    else if (tagName.equalsIgnoreCase(BUILD_FLURRY_TAG))
	                    {
	                    	s_flurryKey = getStringValue(buildXML, BUILD_FLURRY_KEY_ATT);
	                    }
	                    
	                    break;
				}

	        }
	        
	        if(debugging)
	        {
	        	Log.i(getClass().getName(),"freemium="+freemium+" chartboost="+chartboost+" playhaven="+playhaven+" moga="+moga+" quality="+quality+" nusdk="+nusdk+" bninstoretest="+bninstoretest+" bndrmtest="+bndrmtest);
	        }
	    }
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			buildXML.close();
		}
	}
	
	public static boolean isNook()
	{
	  return nook;
	}
	
	/**
	 * Sends the accumulated amount once and then resets it. If rewardAvailable is set but the
	 * quantity is 0, nothing is sent and the flag stays set. It does not check recieverAdded, so
	 * it should only be called once the receiver is ready.
	 */
	public static void checkSendReward()
	{
		if(RocketFoxActivity.rewardAvailable == true)
		{
			if(RocketFoxActivity.rewardQuantity > 0)
			{
				if(debugging)
				{
					Log.d("RocketFoxActivity", "checkSend: Reward amount: " + String.valueOf(RocketFoxActivity.rewardQuantity));
				}
				
				UnityPlayer.UnitySendMessage("Message Reciever","OnUpsightFoxFireRewardGiven", String.valueOf(RocketFoxActivity.rewardQuantity));
				RocketFoxActivity.rewardAvailable = false;
				RocketFoxActivity.rewardQuantity = 0;
			}
		}		
	}
	
	/**
	 * Starts the view intent 100 ms later on a Timer thread, then finishes the activity when exit
	 * is true. Any exception from scheduling is ignored.
	 */
	public void launchURL(final String url, final boolean exit)
	{
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				if (exit)
				{
					finish();
				}
			}
		};
		
		Timer timer = new Timer();
		
		try
		{
			timer.schedule(task, 100);
		}
		catch(Exception ignored)
		{}
	}

	// FlurryAdListener callbacks
	@Override
	public void onAdClicked(String adSpace)
	{
	}
	
	@Override
	public void onAdClosed(String adSpace)
	{
	}
	
	@Override
	public void onAdOpened(String adSpace)
	{
	}
	
	@Override
	public void onApplicationExit(String adSpace)
	{
	}
	
	@Override
	public void onRenderFailed(String adSpace)
	{
	}
	
	@Override
	public void onRendered(String adSpace)
	{
	}
	
	@Override
	public void onVideoCompleted(String adSpace)
	{
	}
	
	/**
	 * Every Flurry ad space is allowed to display.
	 */
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type)
	{
		return true;
	}
	
	@Override
	public void spaceDidFailToReceiveAd(String adSpace)
	{
		if(debugging)
		{
			Log.d("Flurry", "Failed to Receive Ad");
		}
		
	}
	/**
	 * Only a received ad tells FlurryManager that an ad is ready. The other Flurry callbacks
	 * either log or do nothing.
	 */
	@Override
	public void spaceDidReceiveAd(String adSpace)
	{
		if(debugging)
		{
			Log.d("Flurry", "Did Receive Ad");
		}
		FlurryManager.DisplayAdReady();
	}
	
	/**
	 * Instance fields are initialized before onCreate reads the build XML, and only the freemium
	 * tag changes this value.
	 */
	public boolean freemium = true;
	
	public Quality quality = Quality.MEDIUM;
	
	/**
	 * Defaults to true, so the controller is set up unless the build XML disables it.
	 */
	public boolean moga = true;
	
	/**
	 * Created in onCreate only when moga is on. Otherwise it stays null, and getMogaControllerType
	 * is never reached with a connected state.
	 */
	public Controller mController = null;
	
	/**
	 * Shows each cached interstitial unless the full version is set. Once the receiver exists, it
	 * also sends PauseIfInGame with false when an interstitial appears and true when it closes,
	 * the same values sent on focus loss and focus gain.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate()
	{

		@Override
		public void didCacheInterstitial(String location)
		{
			if (isFullVersion() == false)
			{
				if(debugging)
				{
					Log.d("RocketFoxActivity", "Displaying Chartboost Ad");
				}
	            Chartboost.showInterstitial(location);
			}
		}
		
		@Override
		public void didDisplayInterstitial(String location)
		{
			if (recieverAdded == true)
			{
				UnityPlayer.UnitySendMessage("Message Reciever","PauseIfInGame", "false");
			}
		}
		
		@Override
		public void didCloseInterstitial(String location)
		{
			if (recieverAdded == true)
			{
				UnityPlayer.UnitySendMessage("Message Reciever","PauseIfInGame", "true");
			}
		}
		
	};

	
}

/*
 * Activity that gates launching the app's main class behind a licensing check. onCreate loads the
 * persisted first-launch, validated and grace-run state, checks the signature once per prefs file,
 * then hands control to the static BaseDRM strategy. The strategy reports back through allowApp,
 * dontAllowApp, error or noConnection, which update the grace count and prefs and call native
 * methods. NT_DTA schedules DTATask, which either starts mainClass or calls the strategy's
 * handleNoLicense. The static setters must run before the activity is created, since onCreate
 * dereferences drm and mainClass and reads prefsFile.
 */
package com.pelvelio.LicensingLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

import java.util.Timer;
import java.util.TimerTask;

public class DRMLicensing extends Activity {

	/**
	 * Set once the user backs out; after that, result callbacks do nothing.
	 */
	private static boolean m_bExit;
	/**
	 * Cleared as soon as a result arrives, so onUserLeaveHint then no longer exits.
	 */
	private static boolean m_bCanExit;
	/**
	 * Set by NT_DTA; it also stops onUserLeaveHint from exiting.
	 */
	private static boolean m_bDone;

	public static boolean isFirstLaunch;
	public static int nGraceRuns;
	public static boolean wasLicenseValided;

	// Delay in milliseconds before the timer task runs
	private static final int DELAY = 300;

	private static ConnectivityManager connectMgr;
	static {
		// Runs when the class loads, before any native method below can be called.
		System.loadLibrary("sUtil");
	}

	private static String Sig = "";
	private static boolean CHECKSIG = true;
	private static boolean PRINTSIG = false;
	/**
	 * Default limit; setMaxGraceRuns replaces it, and BNLicense sets 6.
	 */
	private static int MAX_GRACE_RUNS = 3;
	private static boolean canGraceRun = true;
	private static boolean resetGraceRuns = true;

	public static String DRM_STR = "";

	private static String prefsFile = "";

	private static Class<?> mainClass = null;

	public static String DRM_VALIDATION_EVENT = "DRM_Event_Validation";
	public static String DRM_RES_MM = "RESPONSE MISMATCH";
	public static String DRM_MM = "MISMATCH";
	public static String DRM_LR = "LICENSED_RESPONSE";
	public static String DRM_NLR = "NOT_LICENSED_RESPONSE";
	public static String DRM_E = "_error";
	public static String DRM_CE = "_Connection_Error";
	public static String DRM_NC = "NO_CONNECTION";
	public static String DRM_NC2 = "NO CONNECTION";
	public static String DRM_C = "CONNECTION";
	public static String DRM_U = "UNEXPECTED";
	public static String DRM_SIG = "SIGNATURE CHECK";
	public static String DRM_CFM = "Check for Match";
	public static String DRM_F = "Failed";

	public static native void STAA(int code);

	public native void STFA(boolean first);

	public static native boolean TA(int value1, char numbers);

	public static native boolean MRA(int value1, char numbers);

	private static BaseDRM drm = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		I();

		m_bExit = false;
		m_bCanExit = true;
		m_bDone = false;
		isFirstLaunch = true;
		nGraceRuns = 0;
		wasLicenseValided = false;

		// The FL, WV and GR keys fall back to the values just reset, so a fresh install starts as
		// a first launch, not validated, with zero grace runs.
		SharedPreferences settings = getSharedPreferences(prefsFile,
				Context.MODE_PRIVATE);
		isFirstLaunch = settings.getBoolean("FL", isFirstLaunch);
		wasLicenseValided = settings.getBoolean("WV", wasLicenseValided);
		nGraceRuns = settings.getInt("GR", nGraceRuns);
		if (PRINTSIG) {
			printSig();
		}
		if (CHECKSIG) {
			// The "CS" flag makes checkSig run only once for each prefs file.
			boolean bPS = settings.getBoolean("CS", false);
			if (!bPS) {
				checkSig();
				settings.edit().putBoolean("CS", true).commit();
			}
		}
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Window features must be requested before content is set; the strategy sets content in
		// the call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// drm must have been set through setDRM, or this throws.
		drm.onCreate(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		// Menu and back both exit: they set m_bExit, let the strategy clean up and finish the
		// activity. Other keys are left unconsumed.
		case KeyEvent.KEYCODE_BACK:
			m_bExit = true;

			drm.forceExit();
			this.finish();
			break;

		default:
			consumed = false;
			break;
		}
		return consumed;
	}

	public static native void AIA();

	public static void setSig(String s) {
		Sig = s;
	}

	public void printSig() {
		// Look up the package of the main class
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(mainClass.getPackage()
					.getName(), PackageManager.GET_SIGNATURES);
			String.copyValueOf(pInfo.signatures[0].toChars());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void checkSig() {

		// Look up the package of the main class
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(mainClass.getPackage()
					.getName(), PackageManager.GET_SIGNATURES);
			String.copyValueOf(pInfo.signatures[0].toChars());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void setDRM(BaseDRM value) {
		drm = value;
	}

	public static void setSharedPrefsFile(String value) {
		prefsFile = value;
	}

	public static void setMainClass(Class<?> value) {
		mainClass = value;
	}

	public static void setEnableGraceRuns(boolean value) {
		canGraceRun = value;
	}

	public static void setEnableResetGraceRuns(boolean value) {
		resetGraceRuns = value;
	}

	public static void setMaxGraceRuns(int value) {
		MAX_GRACE_RUNS = value;
	}

	public static int getMaxGraceRuns() {
		return MAX_GRACE_RUNS;
	}

	/**
	 * Needs connectMgr from onCreate. Returns true as soon as any network reports CONNECTED.
	 */
	public boolean isConnected() {
		NetworkInfo[] info = null;

		info = connectMgr.getAllNetworkInfo();

		boolean connected = false;
		// The operators apply left to right: with 3 networks and GBHV() returning 5, STAA gets
		// (3*5)%2 = 1.
		STAA(info.length * GBHV() % 2);
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				connected = true;
				STAA(info.length * GBHV() % 3);
				break;
			}
		}
		return connected;
	}

	public native static boolean NA(int code);

	public static native int GBHV();

	public static native boolean VA(int value);

	public native void TAA();

	public String getAndroidID() {
		String android_id = null;
		try {
			android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			DPRINT("Error Retrieveing Android ID" + e.toString());
			android_id = null;
		}
		return android_id;
	}

	public static native void AG(int grc, int mgrc);

	public static native boolean GA(int grc, int mgrc);

	/**
	 * Grants a grace run only if grace runs are enabled, the count is below the limit, and it is
	 * either not the first launch or the type is NOOK. With a limit of 6, a count of 5 passes and
	 * a count of 6 fails. Each granted call also calls AG.
	 */
	public boolean canGraceRun() {
		boolean bCanGrace = false;
		if (canGraceRun) {

			if (nGraceRuns < MAX_GRACE_RUNS) {
				if (!isFirstLaunch || DRMModule.Type.NOOK == DRMModule.type) {
					AG(nGraceRuns, MAX_GRACE_RUNS);

					bCanGrace = true;
				}
			}
		}
		return bCanGrace;
	}

	/**
	 * The count is zeroed only when reset is enabled; all three keys are then written in one
	 * commit.
	 */
	public void saveLicensedLaunchedPrefs() {
		if (resetGraceRuns)
			nGraceRuns = 0;

		isFirstLaunch = false;
		STFA(isFirstLaunch);
		wasLicenseValided = true;

		SharedPreferences settings = getSharedPreferences(prefsFile,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("FL", isFirstLaunch);
		editor.putInt("GR", nGraceRuns);
		editor.putBoolean("WV", wasLicenseValided);
		editor.commit();
	}

	public void incrementGraceRuns() {
		// On NOOK builds, once a license has been validated, the count is no longer raised but is
		// still rewritten.
		if (DRMModule.Type.NOOK != DRMModule.type || !wasLicenseValided)
			++nGraceRuns;
		SharedPreferences settings = getSharedPreferences(prefsFile,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("GR", nGraceRuns);
		editor.commit();
	}

	public void allowApp() {
		if (!m_bExit) {
			m_bCanExit = false;
			// Licensed state is persisted before the native call.
			saveLicensedLaunchedPrefs();

			TAA();
		}
	}

	public void dontAllowApp() {
		if (!m_bExit) {
			m_bCanExit = false;

			TAA();
		}
	}

	public boolean hasLicenseBeenValided() {
		return wasLicenseValided;
	}

	/**
	 * Finishes this activity, then lets the strategy handle the missing license.
	 */
	public void error(String flag) {
		if (!m_bExit) {
			m_bCanExit = false;
			this.finish();
			drm.handleNoLicense();
		}
	}

	public void noConnection() {
		if (!m_bExit) {
			m_bCanExit = false;
			// canGraceRun is evaluated again here, so AG runs once more when the grace run is
			// granted.
			if (canGraceRun()) {

				DA();
				incrementGraceRuns();
				TAA();
			} else

			{
				// BaseDRM.displayResult does nothing, and BNLicense does not override it.
				drm.displayResult(getResources().getString(
						R.string.drm_network_error));
			}
		}
	}

	public native void DA();

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Only non-NOOK builds exit when the user leaves before a result has arrived.
		if (DRMModule.type != DRMModule.Type.NOOK && !m_bExit && !m_bDone
				&& m_bCanExit) {
			m_bExit = true;
			drm.forceExit();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	public static void DPRINT(String msg) {
		if (DRMModule.Settings.debugging)
			Log.d("DEBUG", msg);
	}

	public native void I();

	/**
	 * A non-daemon timer thread, created for each activity instance.
	 */
	Timer timer = new Timer("D", false);

	/**
	 * dTask is a single instance, and java.util.Timer throws IllegalStateException when the same
	 * task is scheduled twice. Only the first call per activity runs; the task starts after DELAY,
	 * 300 ms.
	 */
	public void NT_DTA(int status) {
		m_bDone = true;
		dTask.status = status;
		timer.schedule(dTask, DELAY);
	}

	public static native String DSGIV(String value);

	public static native String DGIK();

	public static native String DGIV();

	DTATask dTask = new DTATask();

	// Starts the main activity when status is 0, otherwise hands over to the DRM's no-license handling
	public class DTATask extends TimerTask {
		int status;

		public void run() {
			// True only when status is 0. Then mainClass starts and this activity finishes; 1 or
			// -1 go to handleNoLicense.
			if (status <= 0 && status >= 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(DRMLicensing.this,
								mainClass);
						// The extra's key and value both come from native calls.
						intent.putExtra(DGIK(), DGIV());
						startActivity(intent);
						DRMLicensing.this.finish();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(DRMLicensing.this,
								mainClass);
						intent.putExtra(DGIK(), DGIV());
						drm.handleNoLicense();
					}
				});
			}
		}
	}
}

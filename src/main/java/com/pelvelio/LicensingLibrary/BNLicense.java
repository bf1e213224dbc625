/*
 * Runs an authorization check by broadcast as the DRM strategy behind DRMLicensing. On each pass,
 * onCreate does one of three things: finishes a launch that was already validated, shows a
 * retry/exit screen, or broadcasts an authorization request and waits. The response receiver
 * stores the returned extras in static fields, waits four seconds on a new thread, then calls
 * continueApp. continueApp unregisters the receiver and chooses between allowing the app, a
 * no-connection grace run, or another pass. Retry passes re-enter onCreate through the static
 * Handler with isRetrying set, so currentInstance, licenseAct and isRetrying carry state from one
 * pass to the next.
 */
package com.pelvelio.LicensingLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.drm.DRMModule;
import com.zenlelor.drm.R;

public class BNLicense extends BaseDRM {

	/**
	 * Its package name and simple name go into the request, and its simple name also ends the
	 * response action the receiver listens for.
	 */
	private Class<?> mainActivityClass = null;

	/**
	 * Holds the APP_AUTHORIZATION extra of the last response, or 0 when the extra is absent;
	 * continueApp treats only 1 as authorized.
	 */
	public static int authValue;
	/**
	 * Holds the failure-reason extra of the last response, or 0 when it is absent.
	 */
	public static int authErrorValue;

	private Button retryButton;
	private Button exitButton;
	private TextView textView;
	private ProgressBar progress;
	public Display display;
	long currentTime;

	/**
	 * Passed to DRMLicensing as the grace-run limit in onCreate, and used by loadPrefs as the
	 * default stored count.
	 */
	public static int N_GRACE_RUNS = 6;
	/**
	 * Chooses which screen onCreate builds: true gives the retry/exit screen, false sends a new
	 * request. Either button clears it.
	 */
	private static boolean isRetrying = false;
	public static boolean m_bIsOnline = false;
	public static int m_nGraceRuns = 0;
	static boolean wasValidated = false;
	static DRMLicensing licenseAct = null;
	/**
	 * Lets posted runnables and the receiver's worker thread call back into the most recently
	 * created instance.
	 */
	static BNLicense currentInstance;
	/**
	 * Retries are posted here so onCreate runs again after the current call returns, not nested
	 * inside it.
	 */
	static final Handler mHandler = new Handler();

	// receiver for getting information back from authorization check
	private BroadcastReceiver mBNAuthCheckReceiver = null;
	private IntentFilter mBNAuthCheckIntentFilter;

	public BNLicense(Class<?> main) {
		mainActivityClass = main;
	}

	@Override
	public void onCreate(DRMLicensing lic) {
		// The base class stores lic as licAct, which the continue methods use for isConnected and
		// allow/deny results.
		super.onCreate(lic);
		DRMLicensing.DRM_STR = "DRM_NOOK";
		currentInstance = this;
		// The limit is set before anything below can reach canGraceRun.
		DRMLicensing.setMaxGraceRuns(N_GRACE_RUNS);
		licenseAct = lic;
		if (DRMModule.Settings.debugging) {
			Log.i(getClass().getSimpleName(), "BNLicense Oncreate");
		}
		// licenseAct must already be set, because the exception path of loadPrefs uses it.
		loadPrefs(licenseAct.getApplication());
		// Only chooses between the two retry layouts below; connection decisions elsewhere use
		// licAct.isConnected.
		m_bIsOnline = isOnline();
		// A launch validated before skips the broadcast entirely.
		if (licenseAct.hasLicenseBeenValided()) {
			continueAppWasValidated();
			return;
		} else {
			if (isRetrying) {
				if (m_bIsOnline) {
					licenseAct.setContentView(R.layout.bn_retry_fail);
					textView = (TextView) lic.findViewById(R.id.bn_error);
				} else {
					licenseAct.setContentView(R.layout.bn_retry_no_net);
					textView = (TextView) lic.findViewById(R.id.retry_text);
				}
				display = licenseAct.getWindowManager().getDefaultDisplay();

				retryButton = (Button) lic.findViewById(R.id.retry_button);
				retryButton.setVisibility(Button.VISIBLE);
				// Each button is set to half the display width.
				retryButton.setWidth(display.getWidth() / 2);

				retryButton
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// retry
								isRetrying = false;
								// isRetrying is now false, so the posted onCreate takes the
								// request path and sends a new broadcast.
								mHandler.post(new Runnable() {
									public void run() {
										currentInstance.onCreate(licenseAct);
									}
								});
							}

						});

				exitButton = (Button) licenseAct.findViewById(R.id.exit_button);
				exitButton.setVisibility(Button.VISIBLE);
				exitButton.setWidth(display.getWidth() / 2);

				exitButton
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// exit
								isRetrying = false;
								DRMLicensing.AIA();
								// Reaches licAct.dontAllowApp, which does nothing if the user
								// already exited.
								sendDontAllow();
							}

						});
			} else {
				licenseAct.setContentView(R.layout.drmmenu);
				progress = (ProgressBar) licenseAct
						.findViewById(R.id.progress_bar);
				textView = (TextView) licenseAct.findViewById(R.id.drm_menu_text);

				// The receiver must be registered before the broadcast so that a quick response is
				// still delivered.
				setupBNAuthCheckIntentReceiver();

				// bndrmtest picks the test or live EAN setting.
				String ean = DRMModule.settings().get(
						(DRMModule.settings().bndrmtest ? DRMModule.Settings.ID.NOOK_EAN_TEST
								: DRMModule.Settings.ID.NOOK_EAN));
				if (DRMModule.Settings.debugging) {
					Log.i(getClass().getName(), "ean["
							+ (DRMModule.settings().bndrmtest ? "TEST" : "LIVE")
							+ "]=" + ean);
				}

				Intent authIntent = new Intent(
						"com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST");
				// The EAN of the app
				authIntent.putExtra("com.bn.nook.intent.extra.APP_EAN", ean);
				// The package of the main activity class
				authIntent
						.putExtra(
								"com.bn.nook.intent.extra.APP_PACKAGE",
								mainActivityClass.getPackage()
										.getName());
				// The name of the class that launches the app
				authIntent.putExtra("com.bn.nook.intent.extra.APP_CLASS",
						mainActivityClass.getSimpleName());
				// Nothing waits here; the result arrives later through the receiver while the
				// progress bar shows.
				licenseAct.sendBroadcast(authIntent);
				progress.setVisibility(View.VISIBLE);
				textView.setText(licenseAct.getResources().getString(
						R.string.drm_validating));
			}

		}
	}

	// create the broadcast receiver for getting data back from auth check
	private void setupBNAuthCheckIntentReceiver() {
		mBNAuthCheckReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				authValue = intent
						.getIntExtra(
								"com.bn.nook.intent.extra.APP_AUTHORIZATION",
								0);
				authErrorValue = intent.getIntExtra(
						"com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON",
						0);
				// continueApp runs on this worker thread, not the UI thread; if the sleep is
				// interrupted, continueApp still runs.
				Thread d = new Thread() {

					public void run() {

						try {
							sleep(4 * 1000);
						} catch (Exception e) {
						}

						currentInstance.continueApp();
					}

				};

				d.start();
			}
		};

		// Only responses whose action ends with the main class's simple name arrive; for a class
		// MainActivity the action is "...APP_AUTHORIZATION_CHECK_RESPONSE.MainActivity".
		mBNAuthCheckIntentFilter = new IntentFilter(
				"com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE."
						+ mainActivityClass.getSimpleName());
		licenseAct.registerReceiver(mBNAuthCheckReceiver,
				mBNAuthCheckIntentFilter);
	}

	/**
	 * Offline, it uses a grace run if one is allowed, otherwise it shows the retry screen. Online,
	 * it allows the app without sending a new request.
	 */
	protected void continueAppWasValidated() {

		if (!licAct.isConnected()) {
			if (licenseAct.canGraceRun()) {
				DRMLicensing.AIA();
				sendNoConnection();
			} else {

				isRetrying = true;
				mHandler.post(new Runnable() {
					public void run() {
						currentInstance.onCreate(licenseAct);
					}
				});

			}
		} else {
			DRMLicensing.AIA();
			DRMLicensing.NA(1);
			// With reset enabled, allowApp's saveLicensedLaunchedPrefs sets the grace count back
			// to 0; sendAllow(0) reaches allowApp.
			DRMLicensing.setEnableResetGraceRuns(true);
			sendAllow(0);

		}

	}

	protected void continueApp() {
		// The receiver is released on every path; the next request pass registers a new one.
		unregisterReceiver();

		if (!licAct.isConnected()) {
			if (licenseAct.canGraceRun()) {
				DRMLicensing.AIA();
				sendNoConnection();
			} else {

				isRetrying = true;
				mHandler.post(new Runnable() {
					public void run() {
						currentInstance.onCreate(licenseAct);
					}
				});

			}
		} else {
			// A missing extra reads as 0, so it falls through to the retry screen like any other
			// non-1 value.
			if (authValue == 1) {
				DRMLicensing.AIA();
				DRMLicensing.NA(1);
				DRMLicensing.setEnableResetGraceRuns(true);
				sendAllow(0);
			} else {

				isRetrying = true;
				mHandler.post(new Runnable() {
					public void run() {
						currentInstance.onCreate(licenseAct);
					}
				});

			}
		}
		if (DRMModule.Settings.debugging) {
			Log.i("PacBNLICENSE", "BNLicense auth: " + authValue);
		}
	}

	/**
	 * Returns true if mobile or Wi-Fi is connected or connecting; a network type the device lacks
	 * returns null info and counts as false.
	 */
	public boolean isOnline() {
		ConnectivityManager connec = (ConnectivityManager) licenseAct
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean m1G = false;
		boolean wifi = false;
		NetworkInfo info = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			m1G = info.isConnectedOrConnecting();
		}
		info = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			wifi = info.isConnectedOrConnecting();
		}

		return m1G || wifi;

	}

	/**
	 * Writes the static grace count and validated flag to "PMPrefs" with a synchronous commit;
	 * exceptions are printed, not thrown.
	 */
	public static void savePrefs(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"PMPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("GR", m_nGraceRuns);
			editor.putBoolean("WV", wasValidated);
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Missing keys yield N_GRACE_RUNS and false. On an exception both are reset and written back
	 * through licenseAct, which must be non-null.
	 */
	public static void loadPrefs(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"PMPrefs", Context.MODE_PRIVATE);
			m_nGraceRuns = settings.getInt("GR", N_GRACE_RUNS);
			wasValidated = settings.getBoolean("WV", false);
		} catch (Exception e) {
			m_nGraceRuns = N_GRACE_RUNS;
			wasValidated = false;

			savePrefs(licenseAct.getApplication());
		}
	}

	protected void unregisterReceiver() {
		// After the first call the field is null, so later calls do nothing.
		if (mBNAuthCheckReceiver != null) {
			licenseAct.unregisterReceiver(mBNAuthCheckReceiver);
			mBNAuthCheckReceiver = null;
		}
	}

	@Override
	public void handleNoLicense() {
		licAct.finish();
	}

	@Override
	public void forceExit() {
		// Only releases the receiver; DRMLicensing itself finishes the activity.
		unregisterReceiver();
	}

}

/*
 * An activity that shows either a verifying screen or a retry screen, chosen by the static
 * m_nState at creation. To change screens, it finishes itself and starts a fresh instance after
 * updating m_nState. The statics are shared with TMobileIAPActivityGame, which is registered as
 * the manager, and the display strings must be set before launch. In the verifying state, each
 * creation asks the manager to run ValidateMRC.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VerifyScreenActivityGame extends Activity 
{
	private static final String TAG = "VerifyScreenActivity";

	private TextView textview;
	private ProgressBar progress;
	private Display display;
	private Button retryButton;
	private Button demoButton;

	public static final int STATE_VERIFY = 0;
	public static final int STATE_RETRY = 1;

	public static String m_pVerifyingString = null;
	public static String m_pRetryString = null;
	/**
	 * Kept static so the chosen state survives the restart. setSecondScreen sets it to RETRY, and
	 * the Retry button sets it back to VERIFY.
	 */
	public static int m_nState = STATE_VERIFY;

	public static TMobileIAPActivityGame m_pTMobileManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Publishes this instance to the manager only when a manager is present.
		if(m_pTMobileManager != null)
		{
			TMobileIAPActivityGame.verifyActivity = this;
		}

		if(m_nState == STATE_VERIFY)
		{
			if(AppConfigGame.debugging)
				Log.d(TAG, "onCreate() STATE_VERIFY");

			if(m_pTMobileManager != null)
			{
				if(AppConfigGame.debugging)
					Log.d(TAG, "m_pTMobileManager.ValidateMRC();");

				// Runs on every verifying-state creation, including the one started by Retry.
				m_pTMobileManager.ValidateMRC();
			}

			setContentView(R.layout.mrc_connecting_screen);

			textview = (TextView)findViewById(R.id.mrc_connecting_text);
			progress = (ProgressBar)findViewById(R.id.progress_bar);
			progress.setVisibility(ProgressBar.VISIBLE);
			textview.setText(m_pVerifyingString);
		}
		else if(m_nState == STATE_RETRY)
		{
			displayRetryScreen();
		}
	}

	public void displayRetryScreen()
	{
		setContentView(R.layout.mrc_retry_screen);

		textview = (TextView)findViewById(R.id.retry_text);
		textview.setText(m_pRetryString);

		display = getWindowManager().getDefaultDisplay();

		retryButton = (Button)findViewById(R.id.retry_button);
		retryButton.setText("Retry");
		retryButton.setVisibility(Button.VISIBLE);
		// Each button takes half the display width.
		retryButton.setWidth(display.getWidth() / 2);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_nState = STATE_VERIFY;
				finish();

				Intent intent = new Intent(VerifyScreenActivityGame.this, VerifyScreenActivityGame.class);
				startActivity(intent);
			}
		});

		demoButton = (Button)findViewById(R.id.exit_button);
		demoButton.setText("Demo");
		demoButton.setVisibility(Button.VISIBLE);
		demoButton.setWidth(display.getWidth() / 2);
		demoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The Demo path sets the start-game flag before handing over to setDemoGame.
				finish();
				IAPManagerMain.m_bTMobileStartGameUpdate = true;
				if(m_pTMobileManager != null)
				{
					m_pTMobileManager.setDemoGame();
				}
			}
		});
	}

	/**
	 * onCreate picks the layout from m_nState, so moving to retry means restarting the activity.
	 */
	public void setSecondScreen()
	{
		m_nState = STATE_RETRY;
		finish();
		Intent intent = new Intent(VerifyScreenActivityGame.this, VerifyScreenActivityGame.class);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch(keyCode) {
		// Back closes the screen without changing m_nState; all other keys go to the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}

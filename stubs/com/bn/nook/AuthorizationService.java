package com.bn.nook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for the Nook device's authorization service, which the host registers (not the app's
 * manifest). It answers each APP_AUTHORIZATION_CHECK_REQUEST on the response action of the class
 * that asked, refusing: APP_AUTHORIZATION 0, with FAILURE_REASON_NOT_PURCHASED.
 */
public class AuthorizationService extends BroadcastReceiver {
	public static final String REQUEST = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST";
	public static final String RESPONSE = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE.";
	public static final int FAILURE_REASON_NOT_PURCHASED = 1;

	public static void register(Context context) {
		context.registerReceiver(new AuthorizationService(), new IntentFilter(REQUEST));
	}

	@Override
	public void onReceive(Context context, Intent request) {
		Intent response = new Intent(RESPONSE + request.getStringExtra("com.bn.nook.intent.extra.APP_CLASS"));
		response.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", 0);
		response.putExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON", FAILURE_REASON_NOT_PURCHASED);
		context.sendBroadcast(response);
	}
}

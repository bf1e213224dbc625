package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Unity engine's player activity. The engine is not rebuilt: the activity's
 * content is the player's RelativeLayout, in which the game's Java layer places its views.
 */
public class UnityPlayerActivity extends Activity {
	private RelativeLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = new RelativeLayout(this);
		setContentView(mLayout);
	}

	public RelativeLayout getLayout() {
		return mLayout;
	}
}

package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.Placement;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for PlayHaven's full-screen content activity (an ad service that can't be had here).
 * It shows the placement's content as a plain view; a tap or the back key closes it. Without
 * configuration it closes itself. On closing it returns placementTag and dismissType as its
 * result and tells the listener of the placement it was created for. Rewards are set up on
 * PlayHaven's side: here only a caller's putReward does it; content the player closes hands the
 * placement's rewards on once, as the data bundle's "data.reward" list.
 */
public class FullScreen extends Activity {

	private static final Map<String, Placement> s_placements = new HashMap<String, Placement>();
	private static final Map<String, ArrayList<Reward>> s_rewards = new HashMap<String, ArrayList<Reward>>();

	/** The next content shown for this placement carries the reward. */
	public static void putReward(String placementTag, Reward reward) {
		if (!s_rewards.containsKey(placementTag))
			s_rewards.put(placementTag, new ArrayList<Reward>());
		s_rewards.get(placementTag).add(reward);
	}

	public static Intent createIntent(Context context, Placement placement) {
		s_placements.put(placement.getPlacementTag(), placement);
		return createIntent(context, placement.getPlacementTag());
	}

	public static Intent createIntent(Context context, String placementTag) {
		return new Intent(context, FullScreen.class).putExtra("placementTag", placementTag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PlayHaven.isConfigured()) {
			dismiss(PlayHavenView.DismissType.SelfClose);
			return;
		}
		View content = new View(this);
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss(PlayHavenView.DismissType.UserClose);
			}
		});
		setContentView(content);
	}

	@Override
	public void onBackPressed() {
		dismiss(PlayHavenView.DismissType.UserClose);
	}

	private void dismiss(PlayHavenView.DismissType dismissType) {
		String placementTag = getIntent().getStringExtra("placementTag");
		Intent result = new Intent().putExtra("placementTag", placementTag).putExtra("dismissType", dismissType);
		Bundle data = null;
		if (dismissType == PlayHavenView.DismissType.UserClose && s_rewards.containsKey(placementTag)) {
			data = new Bundle();
			data.putParcelableArrayList("data.reward", s_rewards.remove(placementTag));
			result.putExtra("data", data);
		}
		setResult(RESULT_OK, result);
		Placement placement = s_placements.remove(placementTag);
		if (placement != null && placement.getListener() != null) {
			placement.getListener().contentDismissed(placement, dismissType, data);
		}
		finish();
	}
}

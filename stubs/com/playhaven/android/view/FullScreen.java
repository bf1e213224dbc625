package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.Placement;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for PlayHaven's full-screen content activity (an ad service that can't be had here).
 * It shows the placement's content as a plain view; a tap or the back key closes it. Without
 * configuration it closes itself. On closing it returns placementTag and dismissType as its
 * result and tells the listener of the placement it was created for.
 */
public class FullScreen extends Activity {

	private static final Map<String, Placement> s_placements = new HashMap<String, Placement>();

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
		setResult(RESULT_OK, new Intent().putExtra("placementTag", placementTag).putExtra("dismissType", dismissType));
		Placement placement = s_placements.remove(placementTag);
		if (placement != null && placement.getListener() != null) {
			placement.getListener().contentDismissed(placement, dismissType, null);
		}
		finish();
	}
}

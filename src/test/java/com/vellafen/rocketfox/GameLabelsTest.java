package com.vellafen.rocketfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellafen.rocketfox.RocketFoxActivity.GameplayView;
import com.vellafen.rocketfox.RocketFoxActivity.GlobalView;
import com.vellafen.rocketfox.RocketFoxActivity.OptionsView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The label overlays, built outside en, fr, it, de and es. Each onCreate starts a consumer of the
 * label queue that runs for good, so this class starts the activity once.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLabelsTest {

	ActivityController<RocketFoxActivity> run;
	RocketFoxActivity game;

	@After
	public void backToEnglish() throws Exception {
		// The activity is torn down before the locale goes back to English, so later test classes
		// start from an English process.
		run.pause().stop().destroy();
		GameActivityTest.newProcess(Locale.ENGLISH);
	}

	/** Waits until the consumer has taken every queued operation, then runs what it posted. */
	static void drain() throws InterruptedException {
		// Polls at most 100 times, 20 ms apart (about 2 s), until the consumer has taken every
		// operation.
		for (int i = 0; i < 100 && !RocketFoxActivity.labelOperations.isEmpty(); i++)
			Thread.sleep(20);
		// An empty queue does not mean the last operation taken has finished posting, so this
		// waits a little longer before running the main looper.
		Thread.sleep(100);
		GameActivityTest.idle();
	}

	/** The text of a label, or null while it is hidden. */
	String shown(int id) {
		TextView label = (TextView) game.findViewById(id);
		// Null for hidden keeps a hidden label apart from a shown empty one, which gives "".
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
	}

	@Test
	public void overlaysShowTheGamesTexts() throws Exception {
		GameActivityTest.newProcess(Locale.JAPANESE);
		run = Robolectric.buildActivity(RocketFoxActivity.class).setup();
		game = run.get();
		assertFalse(RocketFoxActivity.IsEFIGS());
		assertEquals(null, shown(R.id.Credits));
		// Only the shop's labels are moved by the shop offset.
		TextView sfx = (TextView) game.findViewById(R.id.SFX_Options);
		// The margin is truncated by the int cast, as in 40 * 1.5 = 60.
		assertEquals((int) (40 * RocketFoxActivity.ScaleWidthFactor), ((RelativeLayout.LayoutParams) sfx.getLayoutParams()).leftMargin);

		RocketFoxActivity.SetAttachView(1);
		RocketFoxActivity.SetLabelText(1, OptionsView.CREDITS.ordinal(), "ID_CREDS_P1");
		RocketFoxActivity.SetLabelText(1, OptionsView.SFX.ordinal(), "ID_SFX");
		RocketFoxActivity.SetLabelTextSubstr(1, OptionsView.MUSIC.ordinal(), 0, 3, "ID_MUSIC");
		// The template is "Total: %@", so the argument "120" gives "Total: 120".
		RocketFoxActivity.SetLabelTextFormat(3, GameplayView.TOTAL_2_ROWS.ordinal(), "ID_TOTAL", "120");
		RocketFoxActivity.SetLabelText(0, GlobalView.HEADER.ordinal(), "ID_SFX");
		// An unknown text id hides a global label, and shows the id itself elsewhere.
		RocketFoxActivity.SetLabelText(0, GlobalView.LOADING.ordinal(), "ID_UNKNOWN");
		RocketFoxActivity.SetLabelText(1, OptionsView.CONTROLS_TITLE.ordinal(), "ID_UNKNOWN");
		drain();
		assertEquals("Rocket Fox 1.0", shown(R.id.Credits));
		assertEquals("Sound effects", shown(R.id.SFX_Options));
		assertEquals("Music", shown(R.id.MUSIC_Options));
		assertEquals("Total: 120", shown(R.id.TotalText2ndRow));
		assertEquals("Sound effects", shown(R.id.header));
		assertEquals(null, shown(R.id.loading));
		assertEquals("ID_UNKNOWN", shown(R.id.Controls_title));

		// The same text asked again letter by letter is not queued again.
		RocketFoxActivity.SetLabelText(1, OptionsView.MUSIC.ordinal(), "");
		RocketFoxActivity.SetLabelTextSubstr(1, OptionsView.MUSIC.ordinal(), 0, 4, "ID_MUSIC");
		// A flag of 1 hides the label and 0 shows it.
		RocketFoxActivity.SetLabelHidden(1, OptionsView.SFX.ordinal(), 1);
		RocketFoxActivity.SetLabelHidden(3, GameplayView.TOTAL_2_ROWS.ordinal(), 0);
		drain();
		assertEquals("", shown(R.id.MUSIC_Options));
		assertEquals(null, shown(R.id.SFX_Options));
		assertEquals("Total: 120", shown(R.id.TotalText2ndRow));
		// Attaching the shown view again hides all of its labels; detaching a view hides its own.
		RocketFoxActivity.SetAttachView(1);
		drain();
		assertEquals(null, shown(R.id.Credits));
		assertEquals(null, shown(R.id.Controls_title));
		RocketFoxActivity.SetDetachView(3);
		drain();
		assertEquals(null, shown(R.id.TotalText2ndRow));

		assertEquals("Total: %@", RocketFoxActivity.GetLocalizedText("ID_TOTAL"));
		assertEquals("ID_UNKNOWN", RocketFoxActivity.GetLocalizedText("ID_UNKNOWN"));
		// The unknown id is returned as text but counts as length 0; "Music" is 5.
		assertEquals(5, RocketFoxActivity.GetLocalizedTextLength("ID_MUSIC"));
		assertEquals(0, RocketFoxActivity.GetLocalizedTextLength("ID_UNKNOWN"));
		// "Sound effects" is 13 characters.
		assertEquals(13, RocketFoxActivity.SetLabelTextLength("ID_SFX"));
		assertEquals(0, RocketFoxActivity.SetLabelTextLength("ID_UNKNOWN"));
	}
}

package com.zenlelor.drm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.bn.nook.AuthorizationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (README): runs the launcher in Robolectric, the host here, and follows each
 * activity it starts, printing what each screen shows and which activity is started next.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Runs the launch; returns what each screen showed, one line a screen. */
	public static List<String> launch() throws Exception {
		// The host's side: the Nook authorization service that a NOOK build asks.
		AuthorizationService.register(RuntimeEnvironment.getApplication());
		// An installed package is signed; DRMLicensing reads the signature.
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Gives the app's own package a signature built from the bytes of its package name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] { new Signature(pkg.getBytes()) };
		List<String> screens = new ArrayList<String>();
		Class<?> next = StartupActivity.class;
		Intent intent = null;
		// Each started activity is built with the intent that started it, until one starts
		// nothing.
		while (next != null) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) next, intent).setup().get();
			// Waits up to 120 × 50 ms = 6 s for the activity to start another; an activity that
			// starts nothing is described only after the full wait.
			for (int i = 0; i < 120 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			StringBuilder screen = new StringBuilder(next.getSimpleName() + ":");
			describe(activity.getWindow().getDecorView(), screen);
			screens.add(screen.toString());
			System.out.println(screen);
			intent = shadowOf(activity).getNextStartedActivity();
			// Only intents that name a component can be followed.
			next = intent == null ? null : Class.forName(intent.getComponent().getClassName());
			System.out.println(next == null ? "  no activity is started next" : "  starts " + next.getName());
		}
		return screens;
	}

	private static void describe(View view, StringBuilder out) {
		// Hidden views, and everything under them, are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons print in brackets, other text in quotes, and empty text not at all; the launcher
		// test compares against this format.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof Button ? " [" : " \"").append(((TextView) view).getText())
					.append(view instanceof Button ? "]" : "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void run() throws Exception {
		launch();
	}
}

/*
 * Drives the licence check screen under Robolectric for several store builds and confirms that
 * each one ends on its refusal screen without launching anything further. check prepares the
 * static DRMLicensing settings as DRMModule does, builds the activity, and then pumps the main
 * looper for a set time through run. assertRefused pairs the expected message with the absence of
 * a next started activity. The NOOK test also presses retry and exit, and the last test reads the
 * list of screen strings that Start.launch returns.
 */
package com.zenlelor.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import com.bn.nook.AuthorizationService;
import com.pelvelio.LicensingLibrary.BNLicense;
import com.pelvelio.LicensingLibrary.BaseDRM;
import com.pelvelio.LicensingLibrary.DRMLicensing;
import com.pelvelio.LicensingLibrary.TMobileDRM;
import com.pelvelio.LicensingLibrary.VZWLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	/** Sets up the check as DRMModule does, then lets it run for waitMs. */
	static DRMLicensing check(DRMModule.Type type, BaseDRM drm, long waitMs) throws Exception {
		DRMModule.settings = new DRMModule.Settings(Robolectric.buildActivity(Activity.class).get());
		DRMModule.type = type;
		DRMLicensing.setSharedPrefsFile("PMPrefs");
		DRMLicensing.setSig(DRMModule.settings().get(DRMModule.Settings.ID.DRM_SIGNATURE));
		DRMLicensing.setMainClass(StartupActivity.class);
		DRMLicensing.setDRM(drm);
		// All the static setters run before setup, so the activity is created with them already in
		// place.
		DRMLicensing lic = Robolectric.buildActivity(DRMLicensing.class).setup().get();
		run(waitMs);
		return lic;
	}

	static void run(long ms) throws InterruptedException {
		// This is a wall-clock loop that idles the main looper every 50 ms until ms has passed.
		// With ms of 0 the body is skipped and only the final idle below runs, which also drains
		// whatever was posted during the last sleep.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void assertRefused(Activity lic, int textId, int message) {
		assertEquals(lic.getString(message), text(lic, textId));
		// A refusal also means the check did not go on to start another activity, such as the main
		// class.
		assertNull(shadowOf(lic).getNextStartedActivity());
	}

	@Test
	public void eachTypeEndsOnItsRefusalScreen() throws Exception {
		assertRefused(check(DRMModule.Type.VCAST, new VZWLicense(), 600), R.id.retry_text, R.string.vcast_not_installed);
		assertRefused(check(DRMModule.Type.TMOBILE, new TMobileDRM(), 600), R.id.drm_menu_text, R.string.license_error);
	}

	@Test
	public void nookRefusalOffersRetryAndExit() throws Exception {
		AuthorizationService.register(RuntimeEnvironment.getApplication());
		// NOOK is given 4600 ms rather than the 600 ms used for the other types.
		// AuthorizationService is registered with the application first.
		DRMLicensing nook = check(DRMModule.Type.NOOK, new BNLicense(StartupActivity.class), 4600);
		assertRefused(nook, R.id.bn_error, R.string.bn_drm_error);

		// After retry, the validating text shows within 100 ms and the refusal returns after a
		// further 4500 ms. Exit then finishes the activity without starting another.
		nook.findViewById(R.id.retry_button).performClick();
		run(100);
		assertEquals(nook.getString(R.string.drm_validating), text(nook, R.id.drm_menu_text));
		run(4500);
		assertRefused(nook, R.id.bn_error, R.string.bn_drm_error);

		nook.findViewById(R.id.exit_button).performClick();
		run(500);
		assertTrue(nook.isFinishing());
		assertNull(shadowOf(nook).getNextStartedActivity());
	}

	@Test
	public void launcherEndsOnTheLicenceRefusalScreen() throws Exception {
		List<String> screens = Start.launch();
		assertEquals(3, screens.size());
		assertTrue(screens.get(1).startsWith("DRMModule:"));
		assertEquals("DRMLicensing: \"This copy of the game has not been purchased.\" [Buy] [Exit]", screens.get(2));
	}
}

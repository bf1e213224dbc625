package com.zenlelor.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.pelvelio.LicensingLibrary.BaseDRM;
import com.pelvelio.LicensingLibrary.DRMLicensing;
import com.pelvelio.LicensingLibrary.MyLicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	static Activity check(DRMModule.Type type, BaseDRM drm, long waitMs) throws Exception {
		Activity launcher = Robolectric.buildActivity(Activity.class).get();
		DRMModule.settings = new DRMModule.Settings(launcher);
		DRMModule.type = type;
		DRMLicensing.setSharedPrefsFile("PMPrefs");
		DRMLicensing.setSig(DRMModule.settings().get(DRMModule.Settings.ID.DRM_SIGNATURE));
		DRMLicensing.setMainClass(Activity.class);
		DRMLicensing.setDRM(drm);
		DRMLicensing lic = Robolectric.buildActivity(DRMLicensing.class).setup().get();
		for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return lic;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void googleRefusalShowsBuyScreen() throws Exception {
		Activity lic = check(DRMModule.Type.GOOGLE, new MyLicenseChecker(), 600);
		assertEquals(lic.getString(R.string.license_no_purchased), text(lic, R.id.retry_text));
		assertNull(shadowOf(lic).getNextStartedActivity());
	}
}

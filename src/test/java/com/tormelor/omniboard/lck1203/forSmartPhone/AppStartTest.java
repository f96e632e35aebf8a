package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.tormelor.omniboard.lck1203.util.Lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The app starts at its launcher, LogoActivity, and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class AppStartTest {
	@Test
	public void startsAtLoginScreen() throws Exception {
		Activity activity = StartApp.launch();
		assertTrue(activity instanceof LogoActivity);

		List<View> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), views);
		List<String> fields = new ArrayList<>();
		int images = 0;
		for (View v : views) {
			if (v instanceof EditText) fields.add(((EditText) v).getText().toString());
			else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) images++;
		}
		assertEquals(List.of("192.168.0.0", "Guest"), fields);
		// caption, IP and name labels, Join, single mode and the settings gear
		assertEquals(6, images);
	}

	/** Lib's helpers: a text field at the pixel size given, the orientation from the readings given. */
	@Test
	public void libTextFieldSizeAndOrientation() {
		EditText field = Lib.getEditTextByLinear(RuntimeEnvironment.getApplication(), 100, 50, 0, 0, 0, 0, 0, null, "", 30f, 1, 0, 0, 0, 0, null);
		assertEquals(30f, field.getTextSize(), 0.01f);
		// held upright, the back facing east
		float[] o = Lib.calcOrientation(new float[] {0, 9.81f, 0}, new float[] {-20, -40, 0});
		assertEquals(90f, o[0], 1f);
	}

	private static void collect(View view, List<View> out) {
		out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}

package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import eu.privera.android.parentalcontrol.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void firstStartRoutesToModeChoice() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(new File(start.getFilesDir(), "Devices").isDirectory());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(FirstTimeActivity.class.getName(), next.getComponent().getClassName());

		Activity firstTime = Robolectric.buildActivity(FirstTimeActivity.class, next).setup().get();
		List<String> texts = StartApp.texts(firstTime.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Parent"));
		assertTrue(texts.toString(), texts.contains("Child"));
	}
}

package eu.privera.android.parentalcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import eu.privera.android.parentalcontrol.Startup.StartActivity;
import eu.privera.android.parentalcontrol.stubs.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its Robolectric host from the launcher activity, with the backend
 * stand-in up on this machine, follows the screen it opens, prints that screen's texts and writes
 * its screenshot to target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		BackendServer server = new BackendServer();
		server.start();
		// The finally block stops the server even if building or drawing a screen throws.
		try {
			show();
		} finally {
			server.stop();
		}
	}

	private void show() throws IOException {
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Follows each started activity until one starts none. Every step is a full setup().
		while (next != null) {
			// The intent is passed on, so its extras reach the next activity.
			activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
			next = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		for (String text : texts(root)) {
			System.out.println("  " + text);
		}
		// setup() has laid out the decor view. A zero width or height would make createBitmap
		// throw. The pixels are real only because of the NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Only explicit intents carry a component. The unchecked cast fails only once the
			// class is built as an activity.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible TextViews (buttons and edit fields included) under a view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden or gone view drops its whole subtree, even children that are VISIBLE
		// themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Empty texts are skipped. The order is depth first, parent before children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}

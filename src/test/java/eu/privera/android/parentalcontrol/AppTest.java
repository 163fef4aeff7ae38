package eu.privera.android.parentalcontrol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Startup.FirstTimeActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;
import eu.privera.android.parentalcontrol.stubs.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh backend stand-in on this machine (the app's host name points
 * here through jdk.net.hosts.file) and a fresh ParentalSettings for each test, with helpers that
 * use the app's screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		ReflectionHelpers.setStaticField(ParentalSettings.class, "instance", null);
		context = RuntimeEnvironment.getApplication();
		server = new BackendServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The alarms set now: trigger time in ms by the request code of their PendingIntent. */
	protected Map<Integer, Long> alarms() {
		Map<Integer, Long> alarms = new TreeMap<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs());
		}
		return alarms;
	}

	/** How many broadcasts with that action the app has sent. */
	protected long broadcasts(String action) {
		return shadowOf((Application) context).getBroadcastIntents().stream()
				.filter(intent -> action.equals(intent.getAction())).count();
	}

	/** The first shown view under root whose text is the given one. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown view with that text (its list row when the text is a row's label). */
	public static void click(View root, String text) {
		View view = find(root, text);
		assertTrue("no view shows " + text + " in " + StartApp.texts(root), view != null);
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The dialog shown last, e.g. an info or confirmation dialog, once it is there. */
	public static View dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.getWindow().getDecorView();
	}

	/** Creates an account on the backend stand-in through the app's own request. */
	protected void createAccount(String email, String password) throws Exception {
		String info = new ServerRequests(context)
				.register("Ann", "Smith", email, email, password, password, "1").getString("info");
		assertTrue(info, "success".equals(info));
	}

	/**
	 * Logs this device in through the first-start screens in the given mode ("Parent" or "Child")
	 * and returns the activity that is shown then: a started activity, or the naming screen of a
	 * child device.
	 */
	protected Activity logIn(String mode, String email, String password) {
		Activity first = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		click(screen(first), mode);
		dialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
		waitFor(() -> first.findViewById(R.id.fragment_login_email) != null);
		type(screen(first), R.id.fragment_login_email, email);
		type(screen(first), R.id.fragment_login_pass, password);
		click(screen(first), context.getString(R.string.fragment_login_button_login));
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null
				|| first.findViewById(R.id.fragment_startup_devname_edittext) != null);
		return first;
	}

	protected static Activity follow(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

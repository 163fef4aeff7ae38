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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
	private HttpServer faultyServer;
	private final List<Runnable> heldTasks = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// ParentalSettings caches a static instance. Dropping it makes getInstance build one for
		// this test's application instead of reusing the previous test's. The field is reached by
		// the name "instance".
		ReflectionHelpers.setStaticField(ParentalSettings.class, "instance", null);
		context = RuntimeEnvironment.getApplication();
		// Each test gets a new backend, so accounts, devices and settings documents never carry
		// over between tests.
		server = new BackendServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
		// faultyServer is only set between serveOnly and restoreServer. A test that ends in
		// between has it stopped here.
		if (faultyServer != null) {
			faultyServer.stop(0);
		}
	}

	/**
	 * In place of the backend, a server with a fault answers every request with HTTP 200 and this
	 * body (and no info header) until {@link #restoreServer()}.
	 */
	protected void serveOnly(String body) throws IOException {
		// Both servers bind the same loopback port, so the backend must stop before the faulty
		// server can bind.
		server.stop();
		// A backlog of 0 lets HttpServer use the system default.
		faultyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.DEFAULT_PORT), 0);
		faultyServer.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the byte count of the UTF-8 body. A char count would cut off
			// bodies with multi-byte characters.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		faultyServer.start();
	}

	/** The backend answers again, with the state it had. */
	protected void restoreServer() throws IOException {
		// This is only valid after serveOnly; otherwise faultyServer is null here.
		faultyServer.stop(0);
		faultyServer = null;
		server.start();
	}

	/** The background part of the app's tasks started from now on waits for {@link #runHeldTasks()}. */
	protected void holdTasks() {
		// From now on, the background parts are queued in start order instead of run.
		ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	/** Runs the held background parts, then lets their results reach the screens. */
	protected void runHeldTasks() {
		// The executor is restored before running the queue. Tasks that the held ones start then
		// run at once, instead of being added to heldTasks during the forEach, which would throw
		// ConcurrentModificationException.
		ShadowPausedAsyncTask.overrideExecutor(null);
		heldTasks.forEach(Runnable::run);
		heldTasks.clear();
		// Idling delivers the onPostExecute results that the tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public static void waitFor(BooleanSupplier condition) {
		// There is a 15 s wall-clock limit. Each round idles the main looper, then sleeps 20 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that holds is never
			// failed for lateness.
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
		// A TreeMap keeps the codes sorted. Two alarms with the same request code keep only the
		// trigger time seen last.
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
		// INVISIBLE and GONE views, and everything under them, are skipped.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly. Buttons are TextViews, so their labels match too.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// The search is depth-first in child order, and the first match wins.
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
		// This climbs to the nearest clickable view, e.g. a row whose label is not clickable. With
		// none on the way, the topmost view gets the click.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling runs the work the click posted, such as fragment transactions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The id must belong to an EditText shown under root.
	 */
	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The dialog shown last, e.g. an info or confirmation dialog, once it is there. */
	public static View dialog() {
		// This waits for at most the 15 s limit of waitFor.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.getWindow().getDecorView();
	}

	/** Creates an account on the backend stand-in through the app's own request. */
	protected void createAccount(String email, String password) throws Exception {
		// The assertion message is the server's info, so a failure shows its answer.
		String info = new ServerRequests(context)
				.register("Ann", "Smith", email, email, password, password, "1").getString("info");
		assertTrue(info, "success".equals(info));
	}

	/**
	 * Adds a parent device to the account through the app's own request and returns its id, for a
	 * test that does a parent device's part on this device.
	 */
	protected long addParentDevice(String email, String password) throws Exception {
		// Only devid is read from the answer.
		return new ServerRequests(context).addDevice(email, password, "parent-push-token", 1, "", "", "", "", "")
				.getLong("devid");
	}

	/**
	 * Starts the first-start screens, chooses the given mode ("Parent" or "Child") and confirms it;
	 * returns the activity, then showing the login screen.
	 */
	protected Activity chooseMode(String mode) {
		Activity first = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		click(screen(first), mode);
		// Choosing a mode asks for confirmation; OK accepts it.
		dialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
		waitFor(() -> first.findViewById(R.id.fragment_login_email) != null);
		return first;
	}

	/**
	 * Logs this device in through the first-start screens in the given mode ("Parent" or "Child")
	 * and returns the first-start activity once it has moved on: a parent has started the device
	 * list, a child shows the device-naming screen.
	 */
	protected Activity logIn(String mode, String email, String password) {
		Activity first = chooseMode(mode);
		type(screen(first), R.id.fragment_login_email, email);
		type(screen(first), R.id.fragment_login_pass, password);
		click(screen(first), context.getString(R.string.fragment_login_button_login));
		// Either outcome ends the wait: a parent starts the next activity, while a child stays and
		// shows the naming screen.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null
				|| first.findViewById(R.id.fragment_startup_devname_edittext) != null);
		return first;
	}

	/** Fills the registration form from the login screen of first and sends it. */
	protected void register(Activity first, String email1, String email2, String password) {
		click(screen(first), context.getString(R.string.fragment_login_button_register));
		waitFor(() -> first.findViewById(R.id.fragment_register_edit_first_name) != null);
		View form = screen(first);
		type(form, R.id.fragment_register_edit_first_name, "Ann");
		type(form, R.id.fragment_register_edit_last_name, "Smith");
		type(form, R.id.fragment_register_edit_email1, email1);
		type(form, R.id.fragment_register_edit_email2, email2);
		type(form, R.id.fragment_register_edit_password1, password);
		type(form, R.id.fragment_register_edit_password2, password);
		click(form, context.getString(R.string.fragment_register_button_register));
	}

	/** Types a name on the device-naming screen shown in first and saves it. */
	protected static void nameDevice(Activity first, String name) {
		type(screen(first), R.id.fragment_startup_devname_edittext, name);
		click(screen(first), first.getString(R.string.fragment_startup_devname_register_button));
	}

	/** The shown dialog once one of its texts contains the given one (e.g. an error message). */
	public static View dialogShowing(String text) {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
						.anyMatch(shown -> shown.contains(text)));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Turns this test into another device: its stored settings are dropped, the server stays. */
	protected void newDevice() {
		// commit() writes synchronously, so the file is already empty when the cached instance is
		// dropped.
		context.getSharedPreferences("PCMainPreferences", Context.MODE_PRIVATE).edit().clear().commit();
		ReflectionHelpers.setStaticField(ParentalSettings.class, "instance", null);
	}

	/** The activity the given activity started last, built and shown. */
	protected static Activity next(Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so the next call sees the one started after
		// it.
		return follow(shadowOf(activity).getNextStartedActivity());
	}

	/** This device's stored settings. */
	protected ParentalSettings settings() {
		return ParentalSettings.getInstance(context);
	}

	protected static Activity follow(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The intent is passed on, so its extras reach the built activity.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

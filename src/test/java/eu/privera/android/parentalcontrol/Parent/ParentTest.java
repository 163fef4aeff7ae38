package eu.privera.android.parentalcontrol.Parent;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the parent job tests: an account with two named child devices, each registered through
 * the child's first-start screens, and then this device logged in as the parent.
 */
public abstract class ParentTest extends AppTest {

	protected static final String EMAIL = "ann@example.com";
	protected static final String PASSWORD = "secret1";

	protected long tomId;
	protected long evaId;
	protected long userId;
	/** Each child device's own token, by device id, for what a child device itself sends. */
	protected final Map<Long, String> deviceTokens = new HashMap<>();

	/** Sets up the account and returns the parent's device list once both devices are listed. */
	protected SelectChildDeviceActivity parentWithTwoChildren() throws Exception {
		createAccount(EMAIL, PASSWORD);
		tomId = registerChild("Tom_tablet");
		evaId = registerChild("Eva_phone");
		Activity first = logIn("Parent", EMAIL, PASSWORD);
		SelectChildDeviceActivity list = (SelectChildDeviceActivity) follow(shadowOf(first).getNextStartedActivity());
		waitFor(() -> find(screen(list), "Tom_tablet") != null && find(screen(list), "Eva_phone") != null);
		return list;
	}

	/** Logs a new child device in, names it and returns its device id. */
	private long registerChild(String name) {
		Activity first = logIn("Child", EMAIL, PASSWORD);
		nameDevice(first, name);
		// The child's home is not followed; taking it off the queue lets the next log-in wait for
		// its own screen.
		waitFor(() -> shadowOf(first).getNextStartedActivity() != null);
		ParentalSettings child = ParentalSettings.getInstance(context);
		assertEquals(name, server.deviceName(child.getDevId()));
		userId = child.getUserId();
		deviceTokens.put(child.getDevId(), child.getDevToken());
		// The next device starts as a fresh install.
		newDevice();
		return child.getDevId();
	}

	/** The list row (or other parent view) that holds the view showing this text. */
	protected static View row(View root, String text) {
		View view = find(root, text);
		assertTrue("nothing shows " + text, view != null);
		return (View) view.getParent();
	}

	/** Presses and releases the Back key, as the hardware key reaches the focused screen. */
	protected static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
	}
}

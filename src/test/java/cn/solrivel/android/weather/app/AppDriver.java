package cn.solrivel.android.weather.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as Android would: runs the main looper while the app's own threads work, and
 * hands on the activities it starts.
 */
public final class AppDriver {

	/** Runs the main looper until no thread of the app is working and nothing is left to run. */
	public static void settle() {
		// Gives up after 60 s, so a thread that never ends can't hang the test.
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		// Three quiet passes in a row, about 300 ms, because a thread may start just after one
		// check.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = appWorking() ? 0 : quiet + 1;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One last run for work posted by threads that have just ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean appWorking() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The calling thread always has cn.solrivel. frames, because the tests are in that
			// package, so it is skipped.
			if (thread == Thread.currentThread() || !thread.isAlive()) {
				continue;
			}
			for (StackTraceElement frame : thread.getStackTrace()) {
				// A thread counts as working while any frame on its stack is a class under
				// cn.solrivel.
				if (frame.getClassName().startsWith("cn.solrivel.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Takes the device off every network. */
	static void offline() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Both types are marked disconnected, so neither wifi nor mobile reports a connection.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** The next activity that the app started, from any of its components. */
	static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The text of the view with that id on the activity. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the latest toast (Tools.showToast puts it last in its own view). */
	static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		collectAll(toast.getView(), texts);
		// Throws IndexOutOfBoundsException if the toast shows no text.
		return texts.get(texts.size() - 1);
	}

	/** The texts a user sees on the activity's window: each shown text, else its hint. */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown checks the view and all its ancestors; after that, each child is checked only
		// for VISIBLE.
		if (view.isShown()) {
			collectAll(view, texts);
		}
	}

	private static void collectAll(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty text falls back to the hint, as a user would see it.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectAll(group.getChildAt(i), texts);
			}
		}
	}
}

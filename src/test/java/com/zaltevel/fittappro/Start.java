/*
 * Runs its own Robolectric test through JUnitCore, so the app can be started from a plain main.
 * The test asks the package manager for the app's launch intent and starts that activity. It then
 * prints the activity's title, the visible view tree with ids and texts, and the activity it
 * started next.
 */
package com.zaltevel.fittappro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, with Robolectric as its Android host, and prints what
 * the first screen shows and which screen it opens next. Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Tells Robolectric to instrument the Android jars itself rather than use pre-instrumented
		// ones. It is set before the run so the runner sees it.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		// The exit code is 0 when the test passed and 1 otherwise, after each failure's stack
		// trace is printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException when the launch component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getName() + ", titled \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
		// Gets the first activity that the launcher started during setup(); null is printed as
		// "nothing".
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("It opens next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
	}

	private static void print(View view, String indent) {
		// GONE and INVISIBLE views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// Only ids above 0xFFFFFF are looked up as resource names, which covers packaged ids such
		// as 0x7f0a0012. A view with no id (-1) or a small generated id prints an empty name.
		String name = view.getId() > 0xFFFFFF ? view.getResources().getResourceEntryName(view.getId()) : "";
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : "";
		// Shows the view's text in quotes if it is non-empty, else its content description in
		// parentheses, else nothing. For example, a TextView showing Hi prints as TextView name
		// "Hi".
		String text = shown.length() > 0 ? " \"" + shown + "\""
				: view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		if (view instanceof ViewGroup) {
			// Each level of nesting adds two spaces to the indent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

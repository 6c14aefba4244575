/*
 * Tests the Fitbit sign-in flow through the activities the app starts, read in order from the
 * host's started-activity queue. Without a token, MainActivity shows help and asks for
 * authorization. With one, it opens only what its button and menu open. The authorization dialog
 * opens Fitbit's authorize URL, and the callback stores the token, while a refused sign-in stores
 * nothing.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zaltevel.fittappro.ui.AccessTokenReceiverActivity;
import com.zaltevel.fittappro.ui.AddTagActivity;
import com.zaltevel.fittappro.ui.MainActivity;
import com.zaltevel.fittappro.ui.PreferencesActivity;
import com.zaltevel.fittappro.ui.RequestAuthorizationActivity;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AuthorizationTest extends AppTestBase {

	@Test
	public void startWithoutTokenShowsHelpAndAsksForAuthorization() {
		// setup() drives the activity through create, start and resume, so its start-up launches
		// are already queued.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivHelpNoTagsAdded).getVisibility());
		assertEquals(RequestAuthorizationActivity.class.getName(),
				host.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startWithTokenOpensNothingButItsButtons() {
		// storeToken pops the MainActivity start it causes, so the queue is empty before main is
		// built.
		storeToken("A");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(host.getNextStartedActivity());
		main.findViewById(R.id.fabAdd).performClick();
		assertEquals(AddTagActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		// Menu items are clicked by index: 0 opens the shop and 1 opens settings.
		shadowOf(main).clickMenuItem(0);
		assertEquals(ChooseItemsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(1);
		assertEquals(PreferencesActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void continueOpensFitbitSignInAndCloses() {
		Activity auth = Robolectric.buildActivity(RequestAuthorizationActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so work posted by the click has run before the started activity
		// is read.
		idle();
		Intent browser = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the fixed prefix is checked; the client_id value is not.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(
				"https://www.fitbit.com/oauth2/authorize?response_type=token&client_id="));
		assertTrue(browser.getDataString().contains("&redirect_uri=fittap://logincallback"));
		assertTrue(auth.isFinishing());
	}

	@Test
	public void callbackStoresTokenAndOpensMainScreen() {
		// storeToken returns the activity the callback opened.
		assertEquals(MainActivity.class.getName(), storeToken("A").getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("accessTokenExists", false));
		// The token is stored prefixed by its token_type: access_token=A and token_type=Bearer
		// give "Bearer A".
		assertEquals("Bearer A", prefs.getString("fullAuthorizationToken", null));
	}

	@Test
	public void refusedSignInStoresNothingAndCloses() {
		// An error fragment carries no access_token.
		Activity receiver = Robolectric.buildActivity(AccessTokenReceiverActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("fittap://logincallback#error=access_denied&error_description=The+user+denied+the+request"))).setup().get();
		assertTrue(receiver.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("accessTokenExists"));
		// A receiver started without any data also finishes.
		assertTrue(Robolectric.buildActivity(AccessTokenReceiverActivity.class).setup().get().isFinishing());
	}
}

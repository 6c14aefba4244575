/*
 * Robolectric tests of the shop: ChooseItemsActivity shows a PayPal checkout button once set-up
 * reports back, and the chosen kit and shipping travel as extras to CompletePaymentActivity. That
 * page loads the cart in a WebView with the device reference token in its URL, answers cancel and
 * success pages with dialogs, walks back through web history on the back key, and closes when a
 * broadcast reports that set-up failed. Because set-up finishes later, waitFor polls until the
 * page is ready before each check.
 */
package com.zaltevel.fittappro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.Spinner;

import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;
import com.zaltevel.fittappro.ui.payment.CompletePaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

public class ShopTest extends AppTestBase {

	/** PayPal is set up on a thread of its own, which reports by broadcast. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 10 ms and calls idle() before checking again, so the wait is capped at
		// 500 rounds, about 5 s. The closing assert then fails the test if the condition never
		// came true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void chosenKitAndShippingGoToPayment() throws Exception {
		ChooseItemsActivity shop = Robolectric.buildActivity(ChooseItemsActivity.class).setup().get();
		final ViewGroup container = (ViewGroup) shop.findViewById(R.id.rlPayPalButtonContainer);
		waitFor(() -> container.getChildCount() == 1);

		GridView grid = (GridView) shop.findViewById(R.id.gvChooseKit);
		// Position 2 is clicked with id 0. Afterwards the view at position 2 has a background and
		// the view at position 0 has none.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		assertNotNull(grid.getAdapter().getView(2, null, grid).findViewById(R.id.flItemLayout).getBackground());
		assertNull(grid.getAdapter().getView(0, null, grid).findViewById(R.id.flItemLayout).getBackground());
		((Spinner) shop.findViewById(R.id.spSelectShipping)).setSelection(1);
		idle();

		container.getChildAt(0).performClick();
		Intent pay = host.getNextStartedActivity();
		assertEquals(CompletePaymentActivity.class.getName(), pay.getComponent().getClassName());
		// Each value is one above what was picked: grid position 2 becomes size 3, and spinner
		// position 1 becomes shipping method 2. Count stays 1 because this test sets no count.
		assertEquals(3, pay.getIntExtra(CompletePaymentActivity.EXTRA_SIZE, 0));
		assertEquals(1, pay.getIntExtra(CompletePaymentActivity.EXTRA_COUNT, 0));
		assertEquals(2, pay.getIntExtra(CompletePaymentActivity.EXTRA_SHIPPING_METHOD, 0));
		// The shop closes itself once it has handed the order to the payment page.
		assertTrue(shop.isFinishing());
	}

	private CompletePaymentActivity pay() {
		return Robolectric.buildActivity(CompletePaymentActivity.class, new Intent(app, CompletePaymentActivity.class)
				.putExtra(CompletePaymentActivity.EXTRA_SIZE, 3).putExtra(CompletePaymentActivity.EXTRA_SHIPPING_METHOD, 2))
				.setup().get();
	}

	@Test
	public void shopPagesEndPaymentWithDialog() throws Exception {
		CompletePaymentActivity page = pay();
		final WebView web = (WebView) page.findViewById(R.id.wvCompletePayment);
		// The URL embeds the token as drt, so loading is only checked after set-up has produced
		// one.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertNotNull(CompletePaymentActivity._deviceReferenceToken);
		// The extras map to query values: EXTRA_SHIPPING_METHOD 2 becomes shipping=2, EXTRA_SIZE 3
		// becomes prodid=3, and the missing count becomes count=1.
		assertEquals(CompletePaymentActivity.BASE_URL + "mobile_cart.php?shipping=2&count=1&prodid=3&drt="
				+ CompletePaymentActivity._deviceReferenceToken, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// false leaves checkout.php to the WebView itself. The cancel and success pages return
		// true, so the page handles them and shows the matching dialog.
		assertFalse(client.shouldOverrideUrlLoading(web, CompletePaymentActivity.BASE_URL + "checkout.php"));
		assertTrue(client.shouldOverrideUrlLoading(web, CompletePaymentActivity.BASE_URL + "cancel.html"));
		assertEquals(app.getString(R.string.payment_transaction_canceled_diag_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(client.shouldOverrideUrlLoading(web, CompletePaymentActivity.BASE_URL + "success.html"));
		assertEquals(app.getString(R.string.payment_transaction_completed_diag_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The completion dialog alone does not close the page; only its positive button does.
		assertFalse(page.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void backKeyStepsBackThenReturnsToShop() throws Exception {
		CompletePaymentActivity page = pay();
		final WebView web = (WebView) page.findViewById(R.id.wvCompletePayment);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// With web history available, the back key calls goBack once and leaves the page open.
		shadowOf(web).setCanGoBack(true);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// With no history left, back starts ChooseItemsActivity again and finishes this page.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ChooseItemsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void failedPayPalSetUpClosesPayment() {
		CompletePaymentActivity page = pay();
		// The failure report is broadcast directly under ChooseItemsActivity's intent id. The
		// payment page also listens for it, so it shows the toast and finishes.
		app.sendBroadcast(new Intent(ChooseItemsActivity.INTENT_ID)
				.putExtra(ChooseItemsActivity.INTENT_KEY, ChooseItemsActivity.INTENT_ACTION_LIBRARY_FAILED));
		idle();
		assertEquals("Failed to initialize PayPal", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}
}

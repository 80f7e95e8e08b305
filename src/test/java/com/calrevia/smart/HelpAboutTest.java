/*
 * Walks the main menu's Help and About screens. Help's page must come translated, and its custom
 * link schemes must open the FAQ screen, the education app's store page and the vendor site. About
 * must show the version, three contact links and a legal notice dialog. Each screen is reached
 * through fromMenu, which opens the menu and clicks one of its rows.
 */
package com.calrevia.smart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpAboutTest extends UserAppTest {

	/** Opens the main menu's row. */
	private Activity fromMenu(int row) throws Exception {
		Activity menu = open(start());
		// This forgets the screens started while reaching the menu, so nextScreen gives the one
		// that the row click starts.
		shadowOf(app()).clearNextStartedActivities();
		((ListView) menu.findViewById(R.id.main_menu_listView)).performItemClick(null, row, 0);
		return open(nextScreen());
	}

	@Test
	public void helpPageIsTranslatedAndItsLinksOpenFaqEducationAppAndWebSite() throws Exception {
		Activity help = fromMenu(6);
		WebView web = help.findViewById(R.id.navinaLinksWebView);
		ShadowWebView shadow = shadowOf(web);
		String page = shadow.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>" + app().getString(R.string.help) + "</h1>"));
		assertTrue(page.contains(app().getString(R.string.helpfaq)));
		// No "[[" left in the page means every placeholder in its text was replaced.
		assertFalse(page.contains("[["));

		WebViewClient client = shadow.getWebViewClient();
		// A true result means the web view does not load the link itself; instead the app starts
		// the FAQ as its own screen, with Help as the parent title.
		assertTrue(client.shouldOverrideUrlLoading(web, "opensubview://embeddedWebFaq"));
		Intent faq = nextScreen();
		assertEquals(app().getString(R.string.help), faq.getStringExtra("parentTitle"));
		Activity faqScreen = open(faq);
		assertEquals(EmbeddedWebActivity.class, faqScreen.getClass());
		assertEquals("http://appvendor.com.example/app-faq", shadowOf((WebView) faqScreen.findViewById(R.id.helpWebView)).getLastLoadedUrl());

		// The return values of these two calls are not checked; only the screen that each one
		// starts is.
		client.shouldOverrideUrlLoading(web, "educationapp://open");
		// Not installed here: its store page
		assertTrue(nextScreen().getDataString().startsWith("https://play.google.com/store/apps/details?id="));
		client.shouldOverrideUrlLoading(web, "openweblink://navinasmartUrl");
		assertEquals("http://appvendor.com.example", nextScreen().getDataString());
	}

	@Test
	public void aboutShowsVersionContactLinksAndLegalNotices() throws Exception {
		Activity about = fromMenu(7);
		assertEquals(AboutActivity.class, about.getClass());
		String version = ((TextView) about.findViewById(R.id.activity_about_version_text)).getText().toString();
		// The version line is expected to begin with the translated label and 1.0, followed by a
		// line break.
		assertTrue(version, version.startsWith(app().getString(R.string.version) + " 1.0\n"));

		TextView contact = about.findViewById(R.id.activity_about_manufacturer_text);
		Spanned text = (Spanned) contact.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		String[] targets = { "tel:+00 000 000 000", "mailto:info@calrevia.example", "http://appvendor.example" };
		// The spans are expected in the order phone, mail, web; the count check after the loop
		// catches a link that is missing.
		for (int i = 0; i < links.length; i++) {
			links[i].onClick(contact);
			assertEquals(targets[i], nextScreen().getDataString());
		}
		assertEquals(3, links.length);

		TextView legal = about.findViewById(R.id.activity_about_legal_text_headline);
		((Spanned) legal.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(legal);
		// The legal headline's first span opens an alert dialog whose message begins with the
		// terms of use.
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		assertTrue(shadowOf(disclaimer).getMessage().toString().startsWith(app().getString(R.string.termsofuse)));
	}
}

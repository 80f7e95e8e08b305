/*
 * Shows the help page in a WebView and records the visit with the AnalyticsManager. The page is an
 * HTML raw resource read by getWebPage, and translateWebPage replaces its [[key]] placeholders
 * with translated strings. MyViewClient handles link taps by their custom scheme prefixes: it
 * launches another app or opens its store page, opens the in-app FAQ screen, or opens a web
 * address chosen from the device language. Any other URL goes to an external viewer.
 */
package com.calrevia.smart;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrevia.smart.util.Convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class HelpWebActivity extends SmartActivity {
	private final String educationAppPackageId = "com.package.address";
	private final String educationAppLink = "https://play.google.com/store/apps/details?id=com.lofric";
	private final String navinaSmartUrl = "http://appvendor.%s.example";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
        MyActionBar.init(this, extras.getString("parentTitle"), extras.getString("title"));

        TextView v = (TextView) findViewById(R.id.actionbar_parent_title);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	HelpWebActivity.this.finish();
            }
        });
        
        
		setContentView(R.layout.activity_help_web);
		WebView webView = (WebView) findViewById(R.id.navinaLinksWebView);
		webView.setWebViewClient(new MyViewClient());	
		webView.getSettings().setJavaScriptEnabled(true);
		
        String data = translateWebPage(getWebPage(getBaseContext()));
        webView.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", null);

        AnalyticsManager analyticsMgr = AnalyticsManager.getInstance(getBaseContext());
        analyticsMgr.Track(AnalyticsManager.View.Help, AnalyticsManager.Action.Open);        
	}
	
	// replaces every [[key]] placeholder with its translation
	private String translateWebPage(String html) {
		int start;
		int end;
		TranslationManager tm = TranslationManager.getInstance(getBaseContext()); 
		String str;
		String translatedStr;
		String newHtml;
		
		// Each replacement restarts the search from the beginning, so a translation that itself
		// contains [[ is expanded too. For example, "<b>[[help_title]]</b>" becomes "<b>" plus the
		// translation of help_title plus "</b>".
		start = html.indexOf("[[");
		
		while(start > -1) {
			// The closing marker is searched from the start of the string, not after start, so a
			// ]] that comes before the first [[ ends the loop.
			end = html.indexOf("]]");
			if(end > start) {
				str = html.substring(start+2, end);
				// An empty key such as [[]] stops the loop and leaves that placeholder and any
				// later ones unchanged.
				if(str != null && !str.isEmpty()) {
					newHtml = html.substring(0, start);
					translatedStr = tm.getString(str);
					newHtml += translatedStr;
					newHtml += html.substring(end+2);
					html = newHtml;
					start = html.indexOf("[[");
				}
				else
					break;
			}
			else
				break;
		}		
		return html;
	}
	
	/**
	 * Reads the raw resource line by line and appends a newline after each line, including the
	 * last. Returns null if reading fails; the reader is closed either way.
	 */
	private String getWebPage(Context context) {
		InputStream inputStream = context.getResources().openRawResource(R.raw.help_web_page);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line = null;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try { buffreader.close(); } catch (IOException e) { }
		}
		return text.toString();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MyViewClient extends WebViewClient { 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// getLaunchIntentForPackage returns null when the package is not installed, and the
			// store page link is opened in that case.
			if(url.startsWith("educationapp://open")) {
				Intent intent = getPackageManager().getLaunchIntentForPackage(educationAppPackageId);
				if(intent != null)
					startActivity(intent);
				else {
					intent = new Intent(Intent.ACTION_VIEW,Uri.parse(educationAppLink));
					startActivity(intent);
				}
			}
			else if(url.startsWith("opensubview://embeddedWebFaq")) {
				Intent intent = new Intent(getBaseContext(), EmbeddedWebActivity.class);
				// This screen's title becomes the FAQ screen's parentTitle, so the FAQ screen's
				// back link names this screen.
				Bundle extras = getIntent().getExtras();
				intent.putExtra("parentTitle", extras.getString("title"));
				intent.putExtra("title", "FAQ");
				startActivity(intent);				
			}
			else if(url.startsWith("openweblink://navinasmartUrl")) {
				Locale local = Locale.getDefault();
				String language = local.getLanguage();
				String suffix = Convert.LanguageToUrlSuffix(language);
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(String.format(navinaSmartUrl, suffix)));
				startActivity(intent);				
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(intent);
			}

			// Every link is handled above, so the WebView itself never leaves the help page.
			return true;
		}
	}
}

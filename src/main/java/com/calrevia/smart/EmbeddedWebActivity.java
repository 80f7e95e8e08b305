/*
 * Shows a frequently-asked-questions web page inside the app, in a WebView whose address is picked
 * from the device language. onCreate sets up the custom action bar from the parentTitle and title
 * extras and makes the parent title act as a back link. It then loads the page with JavaScript on,
 * and MyViewClient keeps every followed link inside the same WebView.
 */
package com.calrevia.smart;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrevia.smart.util.Convert;

import java.util.Locale;

public class EmbeddedWebActivity extends SmartActivity {
	/**
	 * The %s is filled with the suffix that Convert.LanguageToUrlSuffix returns for the default
	 * locale's language code.
	 */
	private final String WEB_LINK_FAQ = "http://appvendor.%s.example/app-faq";
	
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

        // Tapping the parent title closes this screen, the same as the Home item.
        TextView v = (TextView) findViewById(R.id.actionbar_parent_title);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	EmbeddedWebActivity.this.finish();
            }
        });
        
		setContentView(R.layout.activity_embedded_web);
		WebView webView = (WebView) findViewById(R.id.helpWebView);
		webView.setWebViewClient(new MyViewClient());	
		webView.getSettings().setJavaScriptEnabled(true);
		
		//get display language
		Locale local = Locale.getDefault();
		String language = local.getLanguage();
		String suffix = Convert.LanguageToUrlSuffix(language);
		String weblink = String.format(WEB_LINK_FAQ, suffix);
		webView.loadUrl(weblink);		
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
			view.loadUrl(url);
			// Returning true after loading the URL here keeps navigation in this WebView instead
			// of passing it to an outside app.
			return true;
		}
	}
}

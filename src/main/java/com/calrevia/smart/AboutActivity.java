/*
 * Shows the About screen: a version block built from the package's version name and a fixed build
 * timestamp, a manufacturer contact block whose phone, e-mail and web lines become tappable, and a
 * legal-notices headline that opens a disclaimer dialog. onCreate sets up the action bar and
 * inflates the layout, then runs the three set-up helpers. The helpers look up views in that
 * layout, so they must run after setContentView. The contact helper uses getStartEndPos to turn
 * line indexes of the translated contact text into character ranges, and stores the extracted
 * values in fields that the click handlers read later. Opening the screen and opening the
 * disclaimer are each reported to AnalyticsManager.
 */
package com.calrevia.smart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends SmartActivity {

	private static final int TELEPHONE_NUMBER_LINE = 6;
	private static final int EMAIL_ADDRESS_LINE    = 7;
	private static final int WEB_ADDRESS_LINE      = 8;
	
	/**
	 * Holds the character range [StartPos, EndPos) within the whole contact string; the same pair
	 * is used both for substring and for setSpan.
	 */
	private class StartEndPos {
		int StartPos;
		int EndPos;
	}
	
	/**
	 * These are filled by setClickableContactLinks before any span can be tapped; the click
	 * handlers dial, mail or open these values.
	 */
	private String phoneNumber   = "";
	private String emailAddress   = "";
	private String webAddress = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry the extras "parentTitle" and "title"; with no extras at
		// all getExtras returns null and this line throws.
		Bundle bundle = getIntent().getExtras();
		MyActionBar.init(this, bundle.getString("parentTitle"), bundle.getString("title"));
		((TextView)findViewById(R.id.actionbar_parent_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_about);
		
		setVersionInfo();
		setClickableContactLinks();
		setClickableLegalLink();
		
		AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getBaseContext());
		analyticsManager.Track(AnalyticsManager.View.About, AnalyticsManager.Action.Open);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home item finishes the activity; other items fall through to the
            // base class.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	private void setVersionInfo() {
		String  createdDate, udiProdDate, udiSoftwareVer;
		String  appVer;
		
		PackageInfo pi = null;
		
		// Every shown field starts as N/A, so a failure below leaves that text in place.
		createdDate = udiProdDate = udiSoftwareVer = appVer = "N/A";
		
		TextView versionText  = (TextView)findViewById(R.id.activity_about_version_text);
		TextView udiProdDateText  = (TextView)findViewById(R.id.activity_about_udi_prod_date_text);
		TextView udiSoftwareVerText  = (TextView)findViewById(R.id.activity_about_udi_software_ver_text);
		
		String text = getString(R.string.version);
		
		// If the package cannot be found, pi stays null and the version text stays the bare label.
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (pi != null) {
			text = text + " " + pi.versionName;
		}
		
	    // Any exception in this block, including one from reading versionName while pi is null,
	    // skips the rest of it: the version text then has no date line and both UDI fields keep
	    // N/A.
	    try {
	        // Build time of the app
	        Date buildDate = new Date(1692623758508L);
	        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
	        // Both formats render the same instant: yyyy-MM-dd for the visible date and the
	        // compact yyMMdd form for the UDI production date. Both use the device's default time
	        // zone.
	        SimpleDateFormat udiFormat = new SimpleDateFormat("yyMMdd");

		    createdDate = isoFormat.format(buildDate);
		    udiProdDate = udiFormat.format(buildDate);
		    appVer = pi.versionName;
	        udiSoftwareVer = appVer;
	        
		    text = text + "\n" + createdDate;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    

		versionText.setText(text);
		// append, not setText, keeps whatever label text the layout gives these views in front of
		// the value.
		udiProdDateText.append(udiProdDate);
		udiSoftwareVerText.append(udiSoftwareVer);
	}
	
	private StartEndPos getStartEndPos(String[] lines, int line) {
		String [] pieces = null;
		
		// The web line is not split, because a web address carries a colon of its own after its
		// scheme; its whole line becomes the range.
		if (line != WEB_ADDRESS_LINE) {
			pieces = lines[line].split(":");
		}

		StartEndPos rets = new StartEndPos();
		int pos = 0;
		for (int i = 0; i < line; i++) {
			pos = pos + lines[i].length() + 1;
		}
		
		if (pieces != null) {
			// Only pieces[1] is measured, so any text after a second colon on the line falls
			// outside the range.
			rets.StartPos = pos + pieces[0].length() + 2;
			rets.EndPos   = rets.StartPos + pieces[1].length() - 1; 
		} else {
			rets.StartPos = pos;
			rets.EndPos   = rets.StartPos + lines[line].length();
		}
		
		return rets;
	}
	
	private void setClickableContactLinks() {
		// The contact text comes through TranslationManager, so in every language its line layout
		// must match the index constants.
		String wellspectInfo = TranslationManager.getInstance(getBaseContext()).getString(R.string.wellspectcontactinfo);
		String[] lines = wellspectInfo.split("\\n");
		// Spans are set on the whole string, so the ranges from getStartEndPos apply unchanged.
		SpannableString wellspectInfoSpannable = new SpannableString(wellspectInfo);

		StartEndPos se1 = getStartEndPos(lines, TELEPHONE_NUMBER_LINE);
		phoneNumber = wellspectInfo.substring(se1.StartPos, se1.EndPos);
		wellspectInfoSpannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View v) {
		    	// ACTION_DIAL only opens the dialer with the number filled in; the user still
		    	// places the call.
		    	Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		    	callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
			
		}, se1.StartPos, se1.EndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		StartEndPos se2 = getStartEndPos(lines, EMAIL_ADDRESS_LINE);
		emailAddress = wellspectInfo.substring(se2.StartPos, se2.EndPos);
		wellspectInfoSpannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View v) {
		        // ACTION_SENDTO with a mailto URI addresses the message to the extracted e-mail
		        // address.
		        final Intent intent = new Intent(Intent.ACTION_SENDTO);
		        intent.setType("text/plain");
		        intent.setData(Uri.parse("mailto:" + emailAddress));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
			
		}, se2.StartPos, se2.EndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		
		StartEndPos se3 = getStartEndPos(lines, WEB_ADDRESS_LINE);
		webAddress = wellspectInfo.substring(se3.StartPos, se3.EndPos);
		wellspectInfoSpannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View v) {
		        // The whole web line is parsed as the URI to view.
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress));
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);
			}
			
		}, se3.StartPos, se3.EndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		TextView manufacturerInfoText  = (TextView)findViewById(R.id.activity_about_manufacturer_text);
		manufacturerInfoText.setText(wellspectInfoSpannable);
		// LinkMovementMethod makes the ClickableSpans respond to taps; without it they would only
		// render.
		manufacturerInfoText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void setClickableLegalLink() {
		String headline = TranslationManager.getInstance(getBaseContext()).getString(R.string.legalnotices);
		SpannableString headlineSpannable = new SpannableString(headline);
		
		// The span covers the whole headline, so tapping anywhere on it opens the disclaimer.
		headlineSpannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View v) {
				// The disclaimer file is read again on each tap, on the main thread.
				showDisclaimer(getString(R.string.termsofuse), readDisclaimer(getBaseContext()));		
			}
			
		}, 0, headline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView headlineText  = (TextView)findViewById(R.id.activity_about_legal_text_headline);
		headlineText.setText(headlineSpannable);
		headlineText.setMovementMethod(LinkMovementMethod.getInstance());		
	}
	
	private String readDisclaimer(Context context) {
		// Looks up raw/disclaimer_ plus the locale's language code. The "raw/" prefix in the name
		// sets the resource type, taking precedence over the "txt" argument.
		int resId = getResources().getIdentifier("raw/disclaimer_" + Locale.getDefault().getLanguage(), "txt", getPackageName());
		
		// getIdentifier returns 0 when no such resource exists, so languages without their own
		// file fall back to the English disclaimer.
		if (resId == 0) {
			resId = R.raw.disclaimer_en;
		}

		InputStream inputStream = context.getResources().openRawResource(resId);
		
		InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    StringBuilder text = new StringBuilder();
	    String line;
	     
	    try {
	        // readLine strips line ends, so each line is re-joined with '\n', which leaves a
	        // trailing newline.
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);
	            text.append('\n');
	        }
	    } catch (IOException e) {
            // A read error returns null, which is passed on to showDisclaimer as the message. The
            // finally block still closes the reader.
            return null;
	    } finally {
	        // Closing the BufferedReader also closes the wrapped reader and the raw resource
	        // stream.
	        try { buffreader.close(); } catch (IOException e) { }
	    }
	    
	    return text.toString();
	}

	private void showDisclaimer(String title, String disclaimer) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The dialog is not cancelable, so back presses and outside taps are ignored and only OK
		// dismisses it.
		builder
		.setTitle(title)
		.setMessage(disclaimer)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		// The Disclaimer view is tracked after show(), once each time the dialog opens.
		AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getBaseContext());
		analyticsManager.Track(AnalyticsManager.View.Disclaimer, AnalyticsManager.Action.Open);
	}
}

/*
 * Sends app usage events to Firebase Analytics through one shared instance. Callers get that
 * instance with getInstance, which also stores the context that Track later uses to read the demo
 * flag from DataManager and the username from SettingsManager. Each Track overload fills in
 * defaults down to the four-argument form. That form builds a parameter bundle from the enums'
 * display texts, picks a label, marks demo and test traffic as debug events, and logs the event
 * under the action's text.
 */
package com.calrevia.smart;

import android.content.Context;
import android.os.Bundle;

import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.sqlcipher.database.SQLiteDatabase;

public class AnalyticsManager {
	
	private final String CLASS_NAME = getClass().getName();
	
	/**
	 * The text given here, not the constant name, becomes the Firebase event name; for example,
	 * Action.Open logs an event called "Open".
	 */
	public enum Action{
    	  Start("Start"),
    	  Demo("Demo"),
    	  Open("Open"),
          Send("Send"),
          Cancel("Cancel"),
          Accept("Accept"),
          Synced("Synced"),
          Details("Details");

           private final String action;       

        private Action(String s) {
        	action = s;
        }

        public String toString(){
           return this.action;
        }
    }
	
	/**
	 * These values are sent in the "category" parameter, and toString gives the spaced form; for
	 * example, SendReport becomes "Send report".
	 */
	public enum View{
  	  Start("Start"),
        FirstUse("First use"),
        MainMenu("Main menu"),
        Synchronize("Synchronize"),
        Irrigations("Irrigations"),
        Graphs("Graphs"),
        Evaluation("Evaluation"),
        SendReport("Send report"),
        Settings("Settings"),
        Help("Help"),
        About("About"),
        Disclaimer("Disclaimer"),
        Login("Login");

         private final String view;       

      private View(String s) {
      	view = s;
      }

      public String toString(){
         return this.view;
      }
  }
	
	/**
	 * When Demo is passed explicitly as the label, it also sets the debug_event flag.
	 */
	public enum Label{
  	  FirstTime("First time"),
        Demo("Demo"),
        UnknownUser("Unknown user"),
        TestUser("Test user"),
        User("User"),
        TransferredIrrigations("Transferred irrigations"),
        InvalidIrrigations("Invalid irrigations");

         private final String label;       

      private Label(String s) {
      	label = s;
      }

      public String toString(){
         return this.label;
      }
  }
	
  private DataManager dataManager = null;
  private Context context = null;
  private SettingsManager settingsManager = null;

	private static AnalyticsManager instance = null;
	
	private static Tracker googleAnalyticsTestTracker;
	private static Tracker googleAnalyticsLiveTracker;
	
	private FirebaseAnalytics mFirebaseAnalytics;

	
	/**
	 * Each construction replaces both static trackers. The context field is left null here;
	 * getInstance sets it.
	 */
	public AnalyticsManager(Context context) {
	    // Get tracker.
	    googleAnalyticsTestTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.test_tracker); 
	    googleAnalyticsLiveTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);

	    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Reads the demo flag from DataManager's system parameters and defaults to false when it is
	 * unset.
	 */
	private boolean demoMode() {
	    dataManager = DataManager.getInstance(context);
	    return dataManager.readSysParamAsBoolean(DataManager.SysParamKey.demo, false);
	}
	
	/**
	 * Returns true when no username setting exists or when its value is null or empty.
	 */
	private boolean isUnknownUser() {
        boolean rets = false;
		String username = "";
		settingsManager = SettingsManager.getInstance(context);
        Setting setting = settingsManager.getSetting(SettingsManager.SettingKey.username.toString());
        if (setting != null) {
        	username = setting.getValue();
        }
        
        if ((username == null) || (username.isEmpty()))
        	rets = true;
		
        return rets;
	}

	/**
	 * All whitespace is removed before a case-insensitive compare against two fixed names, so the
	 * spacing and capitalisation of the entered name do not matter. A missing setting or a null
	 * value counts as an empty name and yields false.
	 */
	private boolean isTestUser() {
        String username = "";
		settingsManager = SettingsManager.getInstance(context);
        Setting setting = settingsManager.getSetting(SettingsManager.SettingKey.username.toString());
        if (setting != null && setting.getValue() != null) {
        	username = setting.getValue();
        }
        
        return ((username.replaceAll("\\s+","").equalsIgnoreCase("debug")) || (username.replaceAll("\\s+","").equalsIgnoreCase("wellspect")));
	}
	
	
	/**
	 * The first call loads the SQLCipher libraries before construction. Every call replaces the
	 * stored context, which later Track calls use to read settings; the application's context is
	 * kept, so that no finished activity stays reachable.
	 */
	public synchronized static AnalyticsManager getInstance(Context context) {
		if (instance == null) {
			SQLiteDatabase.loadLibs(SmartApplication.getInstance());
			instance = new AnalyticsManager(context);
		}

		instance.context = context.getApplicationContext();
		
		return instance;
	}
	
	/**
	 * The shorter overloads pass null for missing enums and -1 for the value, which the
	 * four-argument form treats as absent.
	 */
	public void Track(Enum category) {
		Track(category, null);
	}
	
	public void Track(Enum category, Enum action) {
		Track(category, action, null);
	}

	public void Track(Enum category, Enum action, Enum label) {
		Track(category, action, label, -1);
	}
	
	public void Track(Enum category, Enum action, Enum label, long value) {
	
		// All three checks read settings on every call, so a change to demo mode or to the
		// username applies from the next event on.
		boolean demoMode    = demoMode();
		boolean unknownUser = isUnknownUser();
		boolean testUser    = isTestUser();

		Bundle bundle = new Bundle();

		// Demo mode, a test user or an explicit Demo label each mark the event as debug traffic.
		if( demoMode || testUser || (label == Label.Demo) ) {
			bundle.putInt("debug_event", 1);
		}
		
	    if (mFirebaseAnalytics != null) {
			if (category != null)
				bundle.putString("category", category.toString());
			
			// An explicitly given label takes precedence over the user-derived one
			if(label!=null) {
				bundle.putString("label",label.toString());
			} else if (unknownUser) {
				bundle.putString("label",Label.UnknownUser.toString());
			} else if (testUser) {
				bundle.putString("label",Label.TestUser.toString());
			} else if (demoMode) {
				bundle.putString("label",Label.Demo.toString());
			}
			
			// -1 means no value, so a real value of -1 is never sent.
			if (value != -1)
				bundle.putLong("value", value);
					
			// An event is logged only when an action is given. Its name is the action text, and
			// the action is also copied into the bundle, so a call with a category alone sends
			// nothing.
			synchronized (this) {
				if(action != null) {
					bundle.putString("action", action.toString());
					mFirebaseAnalytics.logEvent(action.toString(), bundle);
				}

			}

        }

        return;
	}
}

/*
 * Initializes the app process: it loads the SQLCipher native libraries, keeps this object as a
 * static singleton and, two seconds later, starts server communication on the main thread. A
 * caller can also start two one-shot timers at once. After 3 s the database helper is closed, and
 * after 30 s `wasInBackground` is set. `stopActivityTransitionTimers` cancels both timers and
 * clears the flag, so if a caller stops them within those delays, neither action happens.
 */
package com.calrevia.smart;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.calrevia.smart.server.NavinaServerCommunicationManager;

import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class SmartApplication extends Application {

	/**
	 * Assigned in `onCreate`, so `getInstance` returns null until the application object has been
	 * created.
	 */
	private static SmartApplication staticInstance;
	
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 30000;
	private Timer activityTransitionTimer;
	private TimerTask activityTransitionTimerTask;
	private static final long MAX_DB_CLOSE_TRANSITION_TIME_MS = 3000;
	private Timer dbCloseTimer;
	private TimerTask dbCloseTimerTask;
	public boolean wasInBackground;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// SQLCipher requires its native libraries to be loaded before any encrypted database is
		// opened, so this runs first in the process.
		SQLiteDatabase.loadLibs(this);
		staticInstance = this; // Set the static instance to this instance
		
		// The `Handler` is created on the main thread here, so the runnable later runs on the main
		// looper after 2000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				NavinaServerCommunicationManager.startNavinaServerCommunication();
			}
		}, 2000l); // Wait two seconds before connecting.
		
	}
	
	/**
	 * Each call creates new timers and overwrites these fields, so a later stop cancels only the
	 * timers from the most recent call.
	 */
	public void startActivityTransitionTimers(final Context context) {
	    this.activityTransitionTimer = new Timer();
	    this.activityTransitionTimerTask = new TimerTask() {
	        @Override
	        public void run() { 
	            // Runs on the timer's own background thread, not the main thread.
	            SmartApplication.this.wasInBackground = true;                          
	        }
	    };

	    this.activityTransitionTimer.schedule(activityTransitionTimerTask, 
	            SmartApplication.MAX_ACTIVITY_TRANSITION_TIME_MS);
	    
	    this.dbCloseTimer = new Timer();
	    this.dbCloseTimerTask = new TimerTask() {
	        @Override
	        public void run() { 
	        	// The context captured from the caller is used only to reach the `DataManager`; if
	        	// the manager or its helper is null, nothing is closed.
	        	DataManager dm = DataManager.getInstance(context);
	        	if(dm != null) {
	        		DbHelper dbh = dm.getDbHelper();
	        		if(dbh != null)
	        			dbh.close();		
	        	}
	        }
	    };

	    this.dbCloseTimer.schedule(dbCloseTimerTask, 
	            SmartApplication.MAX_DB_CLOSE_TRANSITION_TIME_MS);
	    
	}

	public void stopActivityTransitionTimers() {
	
	    if (activityTransitionTimerTask != null) {
	    	activityTransitionTimerTask.cancel();
	    }

	    if (activityTransitionTimer != null) {
	    	activityTransitionTimer.cancel();
	    }

	    wasInBackground = false;
	    
	    if (dbCloseTimerTask != null) {
	    	dbCloseTimerTask.cancel();
	    }

	    if (dbCloseTimer != null) {
	    	dbCloseTimer.cancel();
	    }

	}

	public static SmartApplication getInstance() {
		return staticInstance;
	}
	
}

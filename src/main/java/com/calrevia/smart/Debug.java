/*
 * Holds compile-time debug flags and a logger that writes to Logcat only while IsTurnedOn is true;
 * several flags copy others, so changing IsTurnedOn or SkipDemoLogin changes their dependents too.
 */
package com.calrevia.smart;

import android.util.Log;

public class Debug {

    public final static Boolean IsTurnedOn = false;
	public final static Boolean LogTransferredIrrigationsToFile = IsTurnedOn;
	public final static Boolean SkipDemoLogin = true;
	public final static Boolean LogReceivedBtData = SkipDemoLogin;
	public final static Boolean CreateDemoEvents = LogTransferredIrrigationsToFile;
	public final static Boolean BackupDatabases = LogReceivedBtData;

	public static void Log(final String className, final String message) {
    	if (IsTurnedOn) {
    		Log.d(className, message);
    	}
    }

}

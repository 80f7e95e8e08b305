package com.calrevia.smart;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.startup.LoginActivity;
import com.calrevia.smart.startup.SplashActivity;
import com.calrevia.smart.startup.StartupForTheFirstTimeActivity;

/**
 * Base for screens that ask for the pin code again after the app returns from the background.
 */
public class SmartActivity extends Activity 
{
	@Override
	protected void onResume() 
	{
		super.onResume();

        // Check if we were in the background
        SmartApplication myApp = (SmartApplication)this.getApplication();
        
        // Get pincode. We only ask for pin code when activity was in background, if the pincode is enabled & if the activity is not the loginactivity or startupfirstime
        SettingsManager sm = SettingsManager.getInstance(getApplicationContext());
        Setting settingPincode = sm.getSetting(SettingsManager.SettingKey.pincode.toString());
        // Expects the pincode setting to exist; only "1" means enabled.
        boolean isPincodeEnabled = settingPincode.getValue().equalsIgnoreCase("1");
        // Login, first-start and splash screens are excluded, so the login screen is not launched
        // over itself or during startup.
        if (!(this instanceof LoginActivity) && !(this instanceof StartupForTheFirstTimeActivity) && !(this instanceof SplashActivity) && myApp.wasInBackground && isPincodeEnabled)
        {
        	// Launch loginactivity for relog
    		Intent intentLogin = new Intent(this, LoginActivity.class);
    		intentLogin.putExtra("DoRelogin", true);
    		startActivity(intentLogin);
        }
        
        // Timers started in onPause of the previous screen are stopped by whichever SmartActivity
        // resumes next.
        myApp.stopActivityTransitionTimers();
        
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		SmartApplication myApp = (SmartApplication)this.getApplication();
        myApp.startActivityTransitionTimers(this);
	}
}

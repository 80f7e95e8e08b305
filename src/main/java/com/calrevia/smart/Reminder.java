/*
 * Decides whether a reminder is due. The manager-based overload reads the last reminder time from
 * a system parameter, with 0 when absent, and the frequency from a setting, then defers to the int
 * overload, which compares the seconds since then with that frequency. getFrequencyInSeconds turns
 * the setting's 1-based value into the text of the matching radio option and looks that text up in
 * the given table.
 */
package com.calrevia.smart;

import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.Date;

import java.util.HashMap;

public class Reminder 
{
	private static final String CLASS_NAME			= "Reminder";

	public static boolean shouldBeActivated(SettingsManager sm, SettingsManager.SettingKey settingKey,
			 								HashMap<String, Integer> frequencies,
			 								DataManager dm, DataManager.SysParamKey spKey)
	{ 
		int lastReminder = dm.readSysParamAsInteger(spKey, 0);
		int frequency = Reminder.getFrequencyInSeconds(sm, settingKey, frequencies);
		return Reminder.shouldBeActivated(lastReminder, frequency);
	}

	/**
	 * Check if reminder should be activated
	 * @param lastReminderTimeInSeconds the time (in seconds since 1970) for the last activated reminder
	 * @param reminderFrequencyInSeconds the frequency (in seconds)
	 * @return True if it should be activated, false otherwise
	 */
	public static boolean shouldBeActivated(int lastReminderTimeInSeconds, int reminderFrequencyInSeconds)
	{ 
		boolean shouldBeActivated = false;
		long sinceLastReminder = Date.now() - lastReminderTimeInSeconds;
		
		Debug.Log(CLASS_NAME, "shouldBeActivated: sinceLastReminder=" + sinceLastReminder + ", frequency=" + reminderFrequencyInSeconds);
		
		// A frequency of 0 never fires. With the last reminder at 1000, now 5000 and frequency
		// 3600, 4000 > 3600 fires; exactly equal does not.
		if (reminderFrequencyInSeconds > 0 && sinceLastReminder > reminderFrequencyInSeconds) 
		{
			Debug.Log(CLASS_NAME, "shouldBeActivated: YES! (" + sinceLastReminder + " > " + reminderFrequencyInSeconds + ")");
			shouldBeActivated = true;
		}
				
		return shouldBeActivated;
	}

	public static int getFrequencyInSeconds(SettingsManager sm, SettingsManager.SettingKey settingKey, HashMap<String, Integer> frequencies)
	{
		int result = 0;
		Setting setting = sm.getSetting(settingKey.toString());
		if (null != setting)
		{
			// A stored "2" selects option index 1; an unparsable value falls back to 0 and becomes
			// -1.
			int selected = Convert.StringToInt(setting.getValue(), 0) - 1;
			String frequency = Setting.getOption(setting.getOptions(), "radio", selected).getText(); 
			Integer frequencyInSeconds = frequencies.get(frequency);
			// Text missing from the table gives 0, which shouldBeActivated treats as never due.
			result = (frequencyInSeconds != null) ? frequencyInSeconds.intValue() : 0;
		}
		return result;
	}
}

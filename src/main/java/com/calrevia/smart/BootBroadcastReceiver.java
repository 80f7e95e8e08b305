/*
 * Starts TaiReminderService with an explicit intent on every broadcast this receiver gets,
 * whatever the intent's action.
 */
package com.calrevia.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent taiService = new Intent(context, TaiReminderService.class);
		context.startService(taiService);
	}
}

package com.telvirel.sudokuOuya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToaBroadcastReceiver extends BroadcastReceiver {

	// Ouya menu appearing event, when the native OUYA menu button has been pressed and the ouya menu is about to appear
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals("tv.ouya.intent.action.OUYA_MENU_APPEARING")) {
	        if (!isInitialStickyBroadcast()) {
	            if (ToaSudokuOuya.sRef != null) {
		            // Close the broadcast receiver
	                ToaSudokuOuya.sRef.UnregisterReceiver();
	                // Exit the current app
	                ToaSudokuOuya.sRef.finish();
	            }
	        }
	    }
	}
}

package com.telvirel.sudokuOuya;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import nativegame.ShadowJNIInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tv.ouya.console.api.GamerInfo;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

/**
 * The start: Robolectric creates ToaSudokuOuya with a signed-in gamer, the store's catalog and one
 * paired controller, resumes it, gives it window focus and asks for receipts, then closes it with
 * the OUYA menu broadcast. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		ShadowJNIInterface.sCalls.clear();
		OuyaFacade.reset();
		OuyaFacade.getInstance().signIn(new GamerInfo("gamer-1", "Player One"));
		OuyaController.pair(1);

		ActivityController<ToaSudokuOuya> controller =
			Robolectric.buildActivity(ToaSudokuOuya.class).setup().windowFocusChanged(true);
		JNIInterface.RequestReceipts();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("user " + JNIInterface.GetUserId() + " (" + JNIInterface.GetUserName() + ")");

		controller.get().sendBroadcast(new Intent("tv.ouya.intent.action.OUYA_MENU_APPEARING"));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("finishing after the OUYA menu: " + controller.get().isFinishing());

		System.out.println("calls the native game received:");
		for (String call : ShadowJNIInterface.sCalls)
		{
			System.out.println("  " + call);
		}
	}
}

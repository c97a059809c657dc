/*
 * Hosts a Cocos2d-x native game on the OUYA console and bridges it to the OUYA SDK through
 * JNIInterface. onCreate sets up OuyaFacade, detects the emulator, registers a menu-appearing
 * receiver, starts an asynchronous gamer-info request and enables test mode for debuggable or beta
 * builds. Key events go to native code first, then to OuyaController on hardware, then to the
 * superclass; motion events also forward hat d-pad states. The gamer UUID is saved on pause and
 * compared when gamer info next arrives, so native code can react to a user switch.
 */
package com.telvirel.sudokuOuya;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.GamerInfo;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

public class ToaSudokuOuya extends Cocos2dxActivity
{
	/**
	 * Passed to OuyaFacade.init in onCreate as the developer identifier.
	 */
	public static final String sDeveloperID = "YOUR_OUYA_DEVELOPER_ID";
	
	static {
		// Loads the native library when the class loads, before onCreate makes any JNIInterface
		// call.
		System.loadLibrary("game");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(sAppLogTag, "onCreate()");
		// Initialize the singleton
		OuyaFacade.getInstance().init(this, sDeveloperID);
		super.onCreate(savedInstanceState);

		// check if it's an emulator
		if (Build.PRODUCT.equals("sdk") 
				|| Build.PRODUCT.contains("_sdk") 
				|| Build.PRODUCT.contains("sdk_"))
		{
			Log.d(sAppLogTag, "..emulator");
			JNIInterface.SetIsEmulator(true);
			mIsEmulator = true;
		}
		else
		{
			Log.d(sAppLogTag, "..not an emulator");
			OuyaController.init(this);
			JNIInterface.SetIsEmulator(false);
			mIsEmulator = false;
		}

		// onDestroy unregisters the receiver if nothing has before.
		RegisterReceiver();

		// A debuggable build always gets test mode; a non-debuggable build gets it only when its
		// version name does not end in "r".
		mIsDebuggable = this.GetIsDebuggable();
		mIsBetaBuild = this.GetIsBetaBuild();
		sRef = this;

		// Only starts the asynchronous gamer-info request. The return value is ignored because
		// mUserId is still null on a fresh activity.
		this.GetUserId();
		
		mPurchaseManager = new ToaPurchaseManager();
		
		if (mIsDebuggable)
		{
			Log.i(sAppLogTag, "=== DEBUG BUILD " + GetVersionName() + " ===");
			OuyaFacade.getInstance().setTestMode();
		}
		else
		{
			if (mIsBetaBuild)
			{
				Log.i(sAppLogTag, "=== BETA BUILD " + GetVersionName() + " ===");
				OuyaFacade.getInstance().setTestMode();
			}
			else
			{
				Log.i(sAppLogTag, "=== RELEASE BUILD " + GetVersionName() + " ===");
				
			}
		}
		OuyaController.showCursor(false);
	}
	
    @Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for RGB 5/6/5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
	
	public void RegisterReceiver() 
	{
		Log.d(sAppLogTag, "RegisterReceiver()");
		// The reference is kept so that UnregisterReceiver can release this receiver later.
		mReceiver = new ToaBroadcastReceiver();
		registerReceiver(mReceiver, new IntentFilter("tv.ouya.intent.action.OUYA_MENU_APPEARING"));
	}

	public void UnregisterReceiver()
	{
		Log.d(sAppLogTag, "UnregisterReceiver()");
		// Clearing mReceiver afterwards turns every call after the first into a no-op.
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			Log.d(sAppLogTag, "..Receiver Unregistered");
			mReceiver = null;
		}		
	}

   	public void CheckForUserChange()
   	{
   		SharedPreferences prefs = getSharedPreferences(sSharedPrefsFile, 
   			Context.MODE_PRIVATE);
		// An empty default means no ID was stored, and then no change is reported. For example,
		// stored "A" with current "B" calls UserChangeRequested("A", "B"); a current null also
		// differs from "A" and is reported.
		String userIDBeforePause = prefs.getString(sSharedPrefsKeyUserID, "");
		Log.d(sAppLogTag, "CheckForUserChange() " + GetUserId() + " vs. " + userIDBeforePause);
   		if (!userIDBeforePause.isEmpty() && !userIDBeforePause.equals(this.GetUserId()))
   		{
			JNIInterface.UserChangeRequested(userIDBeforePause, this.GetUserId());
   		}
   	}

	public boolean GetIsBetaBuild()
	{
		// Starts as beta and also stays beta if the package lookup fails. Only a version name
		// ending in "r" marks a release: "1.2.0r" gives false and "1.2.0b" gives true.
		boolean isBetaBuild = true;
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = pi.versionName;
			if (versionName.endsWith("r"))
			{
				isBetaBuild = false;
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(sAppLogTag, "Error in GetIsBetaBuild: " + e.getMessage());
		}
		return isBetaBuild;
	}
	
	public boolean GetIsDebuggable()
	{
		boolean out_isDebuggable = false;
		try
		{
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), 0);
			// True only when the FLAG_DEBUGGABLE bit is set in the application flags.
			out_isDebuggable = 0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(sAppLogTag, "Error in GetIsDebuggable: " + e.getMessage());
		}
		return out_isDebuggable;
	}

	public ToaPurchaseManager GetPurchaseManager()
	{
		return mPurchaseManager;
	}
	
	public String GetUserId()
	{
		// A request is issued only while no request is flagged. Success leaves the flag set, so no
		// further requests follow; failure clears it, so the next call retries. The return value
		// is the cached mUserId, which is null until the first success.
		if (!mIsWaitingOnGameInfo)
		{
			CancelIgnoringOuyaResponseListener<GamerInfo> gamerInfoListener = new CancelIgnoringOuyaResponseListener<GamerInfo>()
			{
				
				@Override
				public void onSuccess(GamerInfo result)
				{
					Log.d(sAppLogTag, "OUYA GamerInfo: uuid = " 
						+ result.getUuid() 
						+ " username = " 
						+ result.getUsername());

					// Save the result here
					mUserId = result.getUuid();
					mUserName = result.getUsername();
					// Runs only after mUserId is stored, so the comparison uses the fresh UUID.
					// Its own GetUserId calls return at once because the flag is still set.
					CheckForUserChange();
				}
				
				@Override
				public void onFailure(int errorCode, String errorMessage,
						Bundle errorBundle)
				{
					Log.d(sAppLogTag, String.format("Ouya GamerInfo Error: %s",
							errorMessage));
					mIsWaitingOnGameInfo = false;
				}
			};
			
			OuyaFacade.getInstance().requestGamerInfo(gamerInfoListener);
			Log.d(sAppLogTag, "GetUserId() requestGamerInfo triggered");
			mIsWaitingOnGameInfo = true;
		}
		return mUserId;
	}

	public String GetUserName()
	{
		return mUserName;
	}
	
	public String GetVersionName()
	{
		// Returned when the package lookup fails.
		String versionName = "?.?.?";
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(sAppLogTag, "Error in GetVersionName: " + e.getMessage());
		}
		return versionName;
	}

	public boolean IsNetworkConnected()
	{
		ConnectivityManager cm = 
			(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null test comes
		// first.
		return ni != null && ni.isConnected();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		boolean handled = false;
		boolean success = false;
		// A value of -1 means the device maps to no player. Such events are logged and return
		// false without reaching the superclass.
		int playerNum = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
		
		if(playerNum == -1)
		{
            Log.e(sAppLogTag, "ToaFusionOuya::onGenericMotion: Invalid player id");
		}
		else
		{
			// On the emulator, OuyaController and hat forwarding are skipped, and only the
			// superclass sees the event.
			if(!mIsEmulator)
			{
				handled = OuyaController.onGenericMotionEvent(event);
	
				// Forward the d-pad hat axes to native code as button presses
				if(event.getAxisValue(MotionEvent.AXIS_HAT_X) == -1.0f)
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadLeft, true);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadRight, false);
				}
				else if(event.getAxisValue(MotionEvent.AXIS_HAT_X) == 1.0f)
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadLeft, false);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadRight, true);
				}
				else
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadLeft, false);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadRight, false);
				}
				if(event.getAxisValue(MotionEvent.AXIS_HAT_Y) == -1.0f)
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadUp, true);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadDown, false);
				}
				else if(event.getAxisValue(MotionEvent.AXIS_HAT_Y) == 1.0f)
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadUp, false);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadDown, true);
				}
				else
				{
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadUp, false);
					JNIInterface.OuyaControllerHatDpadPressed(playerNum, JNIInterface.kHatDpadDown, false);
				}
			}			
            // The superclass is consulted only when OuyaController did not handle the event.
            success = (handled || super.onGenericMotionEvent(event));
		}
		return success;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		boolean success = false;
		int playerNum = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
		
		if(playerNum == -1)
		{
            Log.e(sAppLogTag, "ToaFusionOuya::onKeyDown: Invalid player id");
		}
		else
		{
			// Native code gets the first chance, and a true return stops OuyaController and the
			// superclass from seeing the key.
			if (JNIInterface.SendKeyPress(keyCode, true))
			{
				handled = true;
			}
			else if(!mIsEmulator)
			{
				// On hardware, MENU is reported to native code as a menu trigger for this player
				// instead of going to OuyaController.
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					JNIInterface.OuyaControllerMenuButtonTriggered(
						OuyaController.getPlayerNumByDeviceId(event.getDeviceId()));
					handled = true;
				}
				else
				{
					handled = OuyaController.onKeyDown(keyCode, event);
				}
			}
	
			success = (handled || super.onKeyDown(keyCode, event));
		}
		return success;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		boolean success = false;
		int playerNum = OuyaController.getPlayerNumByDeviceId(event.getDeviceId());
		
		if(playerNum == -1)
		{
            Log.e(sAppLogTag, "ToaFusionOuya::onKeyUp: Invalid player id");
		}
		else
		{
			// Releasing L1 asks for the soft keyboard on the content view before native handling,
			// whatever native code returns.
			if (keyCode == KeyEvent.KEYCODE_BUTTON_L1)
			{
				View v = this.findViewById(android.R.id.content);
				InputMethodManager imr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
			
			if (JNIInterface.SendKeyPress(keyCode, false))
			{
				handled = true;
			}
			else if(!mIsEmulator)
			{
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					JNIInterface.OuyaControllerMenuButtonTriggered(
						OuyaController.getPlayerNumByDeviceId(event.getDeviceId()));
					handled = true;
				}
				else
				{
					handled = OuyaController.onKeyUp(keyCode, event);
				}
			}
			
			success = (handled || super.onKeyUp(keyCode, event));
		}
		return success;
	}

	@Override
	public void onDestroy()
	{
		Log.d(sAppLogTag, "onDestroy()");
		// The receiver is released before the facade shuts down and before the superclass tears
		// down the activity.
		UnregisterReceiver();
		OuyaFacade.getInstance().shutdown();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		Log.d(sAppLogTag, "onPause()");
		// Read back by CheckForUserChange when the gamer info next arrives
		getSharedPreferences(sSharedPrefsFile, Context.MODE_PRIVATE).edit()
			.putString(sSharedPrefsKeyUserID, mUserId).apply();
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Log.d(sAppLogTag, "onResume()");
		super.onResume();
	    // Products are requested again on every resume once onCreate has created the manager.
	    if (mPurchaseManager != null)
	    {
	        mPurchaseManager.RequestProducts();
	    }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(sAppLogTag, "onWindowFocusChanged()");
		// Native pause and resume follow window focus rather than onPause and onResume, so
		// overlays such as the system menu also pause the game.
		if(hasFocus)
		{
			JNIInterface.NativeResume();
		}
		else
		{
			JNIInterface.NativePause();			
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private ToaPurchaseManager mPurchaseManager;
	
	/**
	 * Defaults to beta until onCreate overwrites it from the version name.
	 */
	public boolean mIsBetaBuild = true;
	public boolean mIsDebuggable = false;
	public boolean mIsEmulator;
	public ToaBroadcastReceiver mReceiver;
	/**
	 * Static handle to the activity, set during onCreate.
	 */
	public static ToaSudokuOuya sRef;

	public static final String sAppLogTag = "ToaSudokuOuya";
	/**
	 * Guards GetUserId against overlapping gamer-info requests, and stays true after a success.
	 */
	private boolean mIsWaitingOnGameInfo = false;
	private String mUserId = null;
	/**
	 * Shared by onPause, which writes the user ID, and CheckForUserChange, which reads it.
	 */
	private static final String sSharedPrefsFile = "_sharedPrefs";
	private static final String sSharedPrefsKeyUserID = "_userID";	
	private String mUserName = "unknown";
}

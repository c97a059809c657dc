/*
 * Bridges native game code and the Android and OUYA Java side through static methods. Native code
 * polls controller state, build flags, user, memory and product data, and Java reports purchase
 * and user events back through the native methods. Input callbacks and SendKeyPress write into
 * sMenuButtonPressed, sHatDpadPressed and sKeyBuffer, which ToaOuyaControllerFrameUpdate reads on
 * each call to pack a 36-byte buffer. Most other methods go through the activity in
 * ToaSudokuOuya.sRef. Some return defaults when it is null, but others dereference it directly, so
 * it must be set before they are called.
 */
package com.telvirel.sudokuOuya;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.Product;

public class JNIInterface {
	/**
	 * Each controller owns a slot of kControlBufferSize bytes in the frame buffer: one marker
	 * byte, two button banks and six axis bytes. Four controllers give 36 bytes.
	 */
	public static int kControllerCount = 4;
	public static int kControlBufferSize = 9;
	public static String kControllerLogTag = "TitanController";
	// Whether to send raw key events or not (emulator only)
	private static boolean sIsEmulator = false;

	public static int kHatDpadUp = 0;
	public static int kHatDpadRight = 1;
	public static int kHatDpadDown = 2;
	public static int kHatDpadLeft = 3;
	public static int kHatDpadCount = 4;

	private static boolean[] sMenuButtonPressed = new boolean[kControllerCount];
	private static boolean[][] sHatDpadPressed = new boolean[kControllerCount][kHatDpadCount];
	/**
	 * Indexes 0 to 25 hold keys A to Z by their offset from KEYCODE_A, and 26 to 29 hold the four
	 * dpad directions. Higher indexes are never written.
	 */
	private static boolean[] sKeyBuffer = new boolean[kControlBufferSize * kControllerCount];
	private static long sFrameUpdateTimestampMSEC;
	static {
		sFrameUpdateTimestampMSEC = System.currentTimeMillis();
	}

	public static void SetIsEmulator(boolean inIsEmulator) {
		sIsEmulator = inIsEmulator;
	}

	public static void OuyaControllerMenuButtonTriggered(int inId) {
		// inId indexes the per-player arrays directly, so it must be in 0 to kControllerCount - 1.
		// The flag stays set until a frame update reads and clears it.
		sMenuButtonPressed[inId] = true;
	}

	public static void OuyaControllerHatDpadPressed(int inId, int inDir,
			Boolean bPressed) {
		// bPressed is auto-unboxed, so a null value throws NullPointerException.
		sHatDpadPressed[inId][inDir] = bPressed;
	}

	private static native void NativeSendKeyUp(int inKeyCode);

	private static native void NativeSendKeyDown(int inKeyCode);

	// ------------------
	public static boolean SendKeyPress(int inKeyCode, boolean bDown) {
		// Buffers raw key state, read back by the emulator input path
		boolean bResult = false;
		// Letter keys return true. Dpad keys are stored at 26 to 29 but still return false, and
		// all other keys are ignored.
		if (inKeyCode >= KeyEvent.KEYCODE_A && inKeyCode <= KeyEvent.KEYCODE_Z) {
			// keycodes A - Z, raw mapping
			sKeyBuffer[inKeyCode - KeyEvent.KEYCODE_A] = bDown;
			bResult = true;
		} else {
			int index = -1;
			switch (inKeyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				index = 26;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				index = 28;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				index = 29;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				index = 27;
				break;
			default:
				break;
			}
			if (index != -1) {
				sKeyBuffer[index] = bDown;
			}
		}
		return bResult;
	}

	// ------------------
	public static byte[] ToaOuyaControllerFrameUpdate() {

		byte[] controllerData = new byte[kControlBufferSize * kControllerCount];
		int addr_current = 0;
		// In emulator mode only three bytes are written: the marker with player bits 0, then a
		// bank 1 byte and a bank 2 byte built from keyboard keys. The axis bytes and the other
		// controllers' slots stay 0.
		if (sIsEmulator) {
			controllerData[addr_current] = 1; // Beginning of frame marker
			addr_current++;
			// Bit 0 comes from the Z slot (index 25), bit 1 from A (index 0), and the later bits
			// follow the order of the checks below.
			if (sKeyBuffer[25]) {
				controllerData[addr_current] |= 1 << 0;
			}
			if (sKeyBuffer[0]) {
				controllerData[addr_current] |= 1 << 1;
			}
			if (sKeyBuffer[18]) {
				controllerData[addr_current] |= 1 << 2;
			}
			if (sKeyBuffer[23]) {
				controllerData[addr_current] |= 1 << 3;
			}
			if (sKeyBuffer[16]) {
				controllerData[addr_current] |= 1 << 4;
			}
			if (sKeyBuffer[22]) {
				controllerData[addr_current] |= 1 << 5;
			}
			if (sKeyBuffer[4]) {
				controllerData[addr_current] |= 1 << 6;
			}
			if (sKeyBuffer[17]) {
				controllerData[addr_current] |= 1 << 7;
			}
			addr_current++;
			// Bank 2 takes bit 0 from M (index 12), bits 1 to 4 from the dpad slots for up, right,
			// down and left, and bits 5 and 6 from O and P.
			if (sKeyBuffer[12]) {
				controllerData[addr_current] |= 1 << 0;
			}
			if (sKeyBuffer[26]) {
				controllerData[addr_current] |= 1 << 1;
			}
			if (sKeyBuffer[27]) {
				controllerData[addr_current] |= 1 << 2;
			}
			if (sKeyBuffer[28]) {
				controllerData[addr_current] |= 1 << 3;
			}
			if (sKeyBuffer[29]) {
				controllerData[addr_current] |= 1 << 4;
			}
			if (sKeyBuffer[14]) {
				controllerData[addr_current] |= 1 << 5;
			}
			if (sKeyBuffer[15]) {
				controllerData[addr_current] |= 1 << 6;
			}
			addr_current++;
		} else {
			for (int i = 0; i < kControllerCount; ++i) {
				OuyaController controller = OuyaController
						.getControllerByPlayer(i);
				if (controller != null) {
					
					// We use the least significant bit from the first byte as our "beginning of frame" marker
					// for this controller, followed by the player id in the upper bits
					controllerData[addr_current] = 1;
					// The player index goes in bits 4 and up. For example, player 2 gives 1 | 2 <<
					// 4 = 0x21.
					controllerData[addr_current] |= i << 4;
					addr_current++;
					
					
					// Bank 1
					// We only use 1 bit for these bank entries
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_A)) {
						controllerData[addr_current] |= 1 << 0;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_X)) {
						controllerData[addr_current] |= 1 << 1;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_Y)) {
						controllerData[addr_current] |= 1 << 2;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_B)) {
						controllerData[addr_current] |= 1 << 3;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_L1)) {
						controllerData[addr_current] |= 1 << 4;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_L2)) {
						controllerData[addr_current] |= 1 << 5;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_R1)) {
						controllerData[addr_current] |= 1 << 6;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_R2)) {
						controllerData[addr_current] |= 1 << 7;
					}
					addr_current++;
					
					
					// Bank 2
					// Menu and Dpad buttons, plus the two thumb stick buttons
					controllerData[addr_current] = 0;
					
					// Menu presses are latched until the next frame update
					if (sMenuButtonPressed[i]) {
						controllerData[addr_current] |= 1 << 0;

					}
					sMenuButtonPressed[i] = false;

					// Hat dpad state is tracked separately in sHatDpadPressed
					if (controller.getButton(KeyEvent.KEYCODE_DPAD_UP)
							|| sHatDpadPressed[i][kHatDpadUp]) {
						controllerData[addr_current] |= 1 << 1;
					}
					if (controller.getButton(KeyEvent.KEYCODE_DPAD_RIGHT)
							|| sHatDpadPressed[i][kHatDpadRight]) {
						controllerData[addr_current] |= 1 << 2;
					}
					if (controller.getButton(KeyEvent.KEYCODE_DPAD_DOWN)
							|| sHatDpadPressed[i][kHatDpadDown]) {
						controllerData[addr_current] |= 1 << 3;
					}
					if (controller.getButton(KeyEvent.KEYCODE_DPAD_LEFT)
							|| sHatDpadPressed[i][kHatDpadLeft]) {
						controllerData[addr_current] |= 1 << 4;
					}

					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_THUMBL)) {
						controllerData[addr_current] |= 1 << 5;
					}
					if (controller.getButton(KeyEvent.KEYCODE_BUTTON_THUMBR)) {
						controllerData[addr_current] |= 1 << 6;
					}
					
					addr_current++;
					
					// Bank 3
					// each axis is scaled to a signed byte in [-127, 127]
					float fVal = controller
							.getAxisValue(MotionEvent.AXIS_X);
					// Dead zone: deflections up to 0.25 read as 0. Larger values are scaled by 127
					// and truncated toward zero, so 0.5 gives 63 and -1.0 gives -127.
					if (Math.abs(fVal) <= 0.25f) { // Minimum controller
													// deflection
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;

					fVal = controller.getAxisValue(MotionEvent.AXIS_Y);
					if (Math.abs(fVal) <= 0.25f) { // Minimum controller
													// deflection
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;

					fVal = controller.getAxisValue(MotionEvent.AXIS_Z);
					if (Math.abs(fVal) <= 0.25f) {
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;

					fVal = controller.getAxisValue(MotionEvent.AXIS_RZ);
					if (Math.abs(fVal) <= 0.25f) { // Minimum controller
													// deflection
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;

					fVal = controller.getAxisValue(MotionEvent.AXIS_LTRIGGER);
					if (Math.abs(fVal) <= 0.25f) { // Minimum controller
													// deflection
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;

					fVal = controller.getAxisValue(MotionEvent.AXIS_RTRIGGER);
					if (Math.abs(fVal) <= 0.25f) { // Minimum controller
													// deflection
						fVal = 0.0f;
					}
					controllerData[addr_current] = (byte) (127.0f * fVal);
					addr_current++;
					
				} else {
					/*
					 * Disconnected/invalid controller: write nothing for it,
					 * leaving its slot as 0's
					 */
					addr_current += kControlBufferSize;
				}
			}
		}
		return controllerData;
	}

	public static void BindControllerToLastDevice(int inId) {
	}

	public static void UnbindController(int inId) {
	}

	// ------------------
	public static String ComputeMD5Hash(String inString) {
		// If MD5 is unavailable, the input is returned unchanged.
		String outStr = inString;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(inString.getBytes());

			byte byteData[] = md.digest();

			// convert the bytes to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// every byte gives two digits: 0x0a becomes "10a" and then "0a". The result is 32
				// lowercase hex characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			outStr = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		return outStr;
	}
	public static String DecryptString(String EncryptedStr, boolean bPadded) {
		String decrypted = BlowFish.decryptFromBase64(EncryptedStr, bPadded);
		// A null from BlowFish becomes an empty string, so native callers never receive null.
		// Output of EncryptString is always padded and must be decrypted with bPadded true.
		return ((decrypted == null) ? "" : decrypted);
	}

	public static String DecodeURI (String inStr) {
		return Uri.decode (inStr);
	}

	public static String EncryptString(String inString) {
		String encrypted = BlowFish.encryptToBase64(inString);
		return ((encrypted == null) ? "" : encrypted);
	}

	public static String EncodeURI (String inStr) {
		return Uri.encode (inStr);
	}

	public static String GetExternalFilesDir() {
		String outString = "";
		// Returns an empty string when there is no activity or no external files directory.
		if (ToaSudokuOuya.sRef != null) {
			File file = ToaSudokuOuya.sRef.getExternalFilesDir (null);
			if (file != null) {
				outString = file.getPath();
			}
		}
		return outString;
	}

	public static int GetFreeMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) ToaSudokuOuya.sRef
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is a long. Values above Integer.MAX_VALUE are clamped to that maximum instead
		// of wrapping to a negative int.
		return (int) Math.min(mi.availMem, Integer.MAX_VALUE);
	}

	public static boolean GetIsWaitingForUserId() {
		// Logs a warning on every poll while the user id is still null.
		if (ToaSudokuOuya.sRef.GetUserId() == null) {
			Log.w ("ToaSudokuOuya", "GetIsWaitingForUserId...");
		}
		return ToaSudokuOuya.sRef.GetUserId() == null;
	}

	public static String GetUserId() {
		String outString = "";
		if (ToaSudokuOuya.sRef != null) {
			outString = ToaSudokuOuya.sRef.GetUserId ();
		}
		return outString;
	}

	public static String GetUserName() {
		String outString = "";
		if (ToaSudokuOuya.sRef != null) {
			outString = ToaSudokuOuya.sRef.GetUserName ();
		}
		return outString;
	}

	public static int GetVersionCode() {
		PackageManager pm = ToaSudokuOuya.sRef.getPackageManager();
		// -1 means the package info lookup failed.
		int outValue = -1;
		try {
			PackageInfo pi = pm.getPackageInfo(ToaSudokuOuya.sRef.getPackageName(), 0);
			outValue = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return outValue;
	}

	public static String GetVersionName() {
		// Stays "0.0.0" only when the package lookup fails.
		String outString = "0.0.0";
		PackageManager pm = ToaSudokuOuya.sRef.getPackageManager();
		try {
			PackageInfo pi =  pm.getPackageInfo(ToaSudokuOuya.sRef.getPackageName(), 0);
			outString = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return outString;
	}

	public static boolean IsConnected() {
		if (ToaSudokuOuya.sRef != null) {
			return ToaSudokuOuya.sRef.IsNetworkConnected ();
		}

		return false;
	}

	public static void PrintFreeMemory(String inString) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) ToaSudokuOuya.sRef
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		Log.d(inString, String.format("Memory: %d", mi.availMem));
	}

	// Purchasing
	// ------------------
	public static double GetProductDouble(String inProductId, String inFieldID) {

		// Validate the product to be valid on this Ouya Device and returns the correct ID to query
		String ouyaProductID = ToaSudokuOuya.sRef.GetPurchaseManager().GetIAPValue(inProductId);

		// GetIAPValue maps the game's product id to the id used on this device. The result is -1.0
		// when the product is unknown or the field is not localprice. Field names are compared
		// case-insensitively using an English locale.
		Product product = ToaSudokuOuya.sRef.GetPurchaseManager().GetProduct(ouyaProductID);
		double retVal = -1.0;
		if (product != null) {
			if (inFieldID.toLowerCase(Locale.ENGLISH).equals("localprice")) {
				retVal = product.getLocalPrice();
			}
		}
		return retVal;
	}

	// ------------------
	public static String GetProductString(String inProductId, String inFieldID) {

		// Validate the product to be valid on this Ouya Device and returns the correct ID to query
		String ouyaProductID = ToaSudokuOuya.sRef.GetPurchaseManager().GetIAPValue(inProductId);

		Product product = ToaSudokuOuya.sRef.GetPurchaseManager().GetProduct(ouyaProductID);
		// Returned for an unknown product or an unrecognised field name.
		String retVal = "unsupported";
		if (product != null) {
			if (inFieldID.toLowerCase(Locale.ENGLISH).equals("description")) {
				retVal = product.getDescription();
			} else if (inFieldID.toLowerCase(Locale.ENGLISH).equals("name")) {
				retVal = product.getName();
			} else if (inFieldID.toLowerCase(Locale.ENGLISH).equals(
					"formattedprice")) {
				retVal = product.getFormattedPrice();
			} else if (inFieldID.toLowerCase(Locale.ENGLISH).equals(
					"identifier")) {
				retVal = product.getIdentifier();
			}
		}
		return retVal;
	}

	// ------------------
	public static int RequestProducts() {
		return ToaSudokuOuya.sRef.GetPurchaseManager().RequestProducts();
	}

	// ------------------
	public static int RequestPurchase(String inProductId) {

		ToaPurchaseManager purchaseManager = ToaSudokuOuya.sRef
				.GetPurchaseManager();

		// Every outcome sends an IAP event to native code and also returns a code: 0 for
		// processing, 100 for no manager or no product, 101 for a JSON error, 102 for an encoding
		// error and 103 for a security error.
		if (purchaseManager == null) {
			NativeSendIAPEvent("requestPurchaseError", "Product not found");
			return 100;
		}
		// Validate the product to be valid on this Ouya Device and returns the correct ID to query
		String ouyaProductID = ToaSudokuOuya.sRef.GetPurchaseManager().GetIAPValue(inProductId);
		Product product = purchaseManager.GetProduct(ouyaProductID);
		if (product != null) {
			try {
				purchaseManager.RequestPurchase(product);
				// Sent only after RequestPurchase returns without throwing.
				NativeSendIAPEvent("requestPurchaseProcessing", "");
			} catch (JSONException e) {
				NativeSendIAPEvent("requestPurchaseError", e.getMessage());
				Log.e("ToaPurchaseManager",
						"JSONException on purchase attempt: " + e.getMessage());
				return 101; 
			} catch (UnsupportedEncodingException e) {
				NativeSendIAPEvent("requestPurchaseError", e.getMessage());
				Log.e("ToaPurchaseManager",
						"UnsupportedEncodingException on purchase attempt: "
								+ e.getMessage());
				return 102;
			} catch (GeneralSecurityException e) {
				NativeSendIAPEvent("requestPurchaseError", e.getMessage());
				Log.e("ToaPurchaseManager",
						"GeneralSecurityException on purchase attempt: "
								+ e.getMessage());
				return 103;
			}
			return 0;
		}
		NativeSendIAPEvent("requestPurchaseError", "Product not found");
		return 100;
	}

	// ------------------
	public static void RequestReceipts() {
		ToaSudokuOuya.sRef.GetPurchaseManager().RequestReceipts();
	}

	// ------------------
	public static void SendIAPEvent(String inEventCode, String inEventData) {
		NativeSendIAPEvent(inEventCode, inEventData);
	}

	// ------------------
	public static void UserChangeRequested(String inOldUser, String inNewUser) {
		NativeUserChangeRequested(inOldUser, inNewUser);
	}

	// ------------------
	public static void ViewDeepLink(String inURI) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse(inURI));
		// The intent starts only if some activity can handle the URI; otherwise nothing happens.
		// The receiver is unregistered before leaving the app.
		if (sendIntent.resolveActivity(ToaSudokuOuya.sRef.getPackageManager()) != null) {
			ToaSudokuOuya.sRef.UnregisterReceiver();
			ToaSudokuOuya.sRef.startActivity(sendIntent);
		}
	}
	public static native void NativePause();
	public static native void NativeResume();
	public static native void KillApp();
	public static native void NativeUserChangeRequested(String inOldUser,
			String inNewUser);
	public static native void NativeSendIAPEvent(String inEventCode,
			String inEventData);

	public static boolean GetIsBetaBuild () {
		// Debuggable overrides the beta flag, so exactly one of GetIsDebugBuild, GetIsBetaBuild
		// and GetIsReleaseBuild is true.
		return !ToaSudokuOuya.sRef.mIsDebuggable && ToaSudokuOuya.sRef.mIsBetaBuild;
	}

	public static boolean GetIsDebugBuild () {
		return ToaSudokuOuya.sRef.mIsDebuggable;
	}

	public static boolean GetIsRVSProductionMode () {
		// Returns a constant, whatever the build flags are.
		return true;
	}

	public static boolean GetIsGameCircleInitialized () {
		return false;
	}

	public static boolean GetIsReleaseBuild () {
		return !ToaSudokuOuya.sRef.mIsDebuggable && !ToaSudokuOuya.sRef.mIsBetaBuild;
	}
}

/*
 * Drives the ToaSudokuOuya activity under Robolectric against the OuyaFacade and OuyaController
 * shown here, and checks two things: the calls that reach the native side, as logged in
 * ShadowJNIInterface.sCalls, and the values JNIInterface returns. setUp runs before every test. It
 * empties that log, replaces the facade with a fresh one whose catalog is loaded, with no
 * receipts, online and unpaid, with all controllers unpaired, then signs in a gamer and pairs
 * device 7. start() builds the activity through its launch lifecycle, and may be called several
 * times in one test. Store answers are posted to the main looper, so a test idles it before
 * reading what the listeners sent.
 */
package com.telvirel.sudokuOuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nativegame.ShadowJNIInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import tv.ouya.console.api.GamerInfo;
import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.Product;

@RunWith(RobolectricTestRunner.class)
public class ToaSudokuOuyaTest
{
	/**
	 * Device id put on every synthetic key and motion event. Since reset() unpairs all four slots,
	 * pairing it takes slot 0, so mPlayer is 0 in each test.
	 */
	private static final int kDeviceId = 7;
	/**
	 * Broadcast action the activity's receiver is expected to be registered for.
	 */
	private static final String kMenuAction = "tv.ouya.intent.action.OUYA_MENU_APPEARING";

	/**
	 * Player slot returned by pair(); it picks this controller's nine-byte slice of the frame.
	 */
	private int mPlayer;
	/**
	 * Both are replaced on every start(), so after a second start they point at the newest
	 * activity.
	 */
	private ActivityController<ToaSudokuOuya> mController;
	private ToaSudokuOuya mActivity;

	@Before
	public void setUp()
	{
		// The log is static and outlives a test, so counts and orders asserted below only hold
		// after clearing it here.
		ShadowJNIInterface.sCalls.clear();
		// Besides a new facade, reset() unpairs every controller, which frees slot 0 for the
		// pair() below.
		OuyaFacade.reset();
		// Signed in before start(), so the gamer request the activity makes is answered with
		// success.
		OuyaFacade.getInstance().signIn(new GamerInfo("gamer-a", "Alice"));
		mPlayer = OuyaController.pair(kDeviceId);
	}

	private ToaSudokuOuya start()
	{
		// setup() takes the activity from create through resume and makes it visible, the same
		// path an ordinary launch takes.
		mController = Robolectric.buildActivity(ToaSudokuOuya.class).setup();
		mActivity = mController.get();
		return mActivity;
	}

	private static void idle()
	{
		// Runs every Runnable posted to the main looper, including the facade's answers, which are
		// never delivered inside the requesting call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The mutable PackageInfo for this app. Tests change versionName or flags on it before start()
	 * so the new activity reads the changed values.
	 */
	private static PackageInfo packageInfo()
	{
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
	}

	private static KeyEvent key(int deviceId, int action, int keyCode)
	{
		// The 7th constructor argument is the device id, and it decides which paired controller,
		// if any, the event belongs to.
		return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0);
	}

	/**
	 * Builds a one-pointer ACTION_MOVE with only the given axis set. OuyaController copies every
	 * axis from the event, so each call also resets all other axes of that controller to 0.
	 */
	private static MotionEvent motion(int deviceId, int axis, float value)
	{
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(axis, value);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
			new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
			0, 0, 1, 1, deviceId, 0, 0, 0);
	}

	private byte[] playerFrame()
	{
		byte[] frame = JNIInterface.ToaOuyaControllerFrameUpdate();
		// Player p owns bytes p*9 to p*9+8; with mPlayer 0 that is bytes 0 to 8. Each call takes a
		// new frame, which also clears the latched menu bit.
		return Arrays.copyOfRange(frame, mPlayer * 9, mPlayer * 9 + 9);
	}

	@Test
	public void startInitialisesFacadeReceiverKeyViewAndProducts() throws Exception
	{
		start();
		assertTrue(OuyaFacade.getInstance().isInitialized());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(kMenuAction)));
		assertEquals(mActivity, ToaSudokuOuya.sRef);
		assertNotNull(ReflectionHelpers.getField(mActivity.GetPurchaseManager(), "mPublicKey"));

		Object view = ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		int[] config = new int[6];
		String[] sizes = { "mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize" };
		for (int i = 0; i < 6; ++i)
		{
			config[i] = (Integer) ReflectionHelpers.getField(chooser, sizes[i]);
		}
		// Expected bit sizes in the order of the sizes array: red 5, green 6, blue 5, no alpha,
		// depth 16, stencil 8.
		assertEquals("[5, 6, 5, 0, 16, 8]", Arrays.toString(config));

		// Products are asked for on every resume: three of the catalog's products match game keys
		assertEquals(3, ShadowJNIInterface.sCalls.size());
		// Product answers are logged as requestProductSuccess with the game key, here the one-hint
		// consumable.
		assertTrue(ShadowJNIInterface.sCalls.contains("NativeSendIAPEvent(requestProductSuccess, shop.help.consumable.1-1)"));
		// Another pause and resume asks again, so three more success events take the count from 3
		// to 6.
		mController.pause().resume();
		idle();
		assertEquals(6, ShadowJNIInterface.sCalls.size());
	}

	@Test
	public void buildKindComesFromThePackageAndBetaOrDebugTurnsOnTestMode()
	{
		// versionName "1.0" does not end in "r": beta
		start();
		assertTrue(OuyaFacade.getInstance().isTestMode());
		assertTrue(JNIInterface.GetIsBetaBuild());
		assertFalse(JNIInterface.GetIsReleaseBuild());

		// The facade's test mode is only ever set, never cleared, so a fresh facade is needed
		// before each new start() or the flag would carry over.
		OuyaFacade.reset();
		// A versionName ending in "r" marks a release build, which leaves test mode off.
		packageInfo().versionName = "1.0r";
		start();
		assertFalse(OuyaFacade.getInstance().isTestMode());
		assertTrue(JNIInterface.GetIsReleaseBuild());
		assertFalse(JNIInterface.GetIsBetaBuild());
		assertEquals("1.0r", JNIInterface.GetVersionName());

		OuyaFacade.reset();
		// versionName is still "1.0r" here, yet the debuggable flag wins: debug is true, while
		// both beta and release read false.
		packageInfo().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start();
		assertTrue(OuyaFacade.getInstance().isTestMode());
		assertTrue(JNIInterface.GetIsDebugBuild());
		assertFalse(JNIInterface.GetIsBetaBuild());
		assertFalse(JNIInterface.GetIsReleaseBuild());
	}

	@Test
	public void ouyaMenuBroadcastUnregistersTheReceiverAndFinishes()
	{
		// The broadcast is delivered through the looper, hence the idle() before checking the
		// outcome.
		start().sendBroadcast(new Intent(kMenuAction));
		idle();
		assertTrue(mActivity.isFinishing());
		// The receiver field is nulled as well as unregistered, so no second unregister can
		// follow.
		assertNull(mActivity.mReceiver);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(kMenuAction)));
	}

	@Test
	public void keysGoToNativeFirstThenMenuLatchThenController()
	{
		start();
		OuyaController controller = OuyaController.getControllerByPlayer(mPlayer);
		// Letters are taken by the native side's key buffer
		assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_A, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Because the native buffer consumed the letter, the controller never recorded it as
		// pressed.
		assertFalse(controller.getButton(KeyEvent.KEYCODE_A));
		mActivity.onKeyUp(KeyEvent.KEYCODE_A, key(kDeviceId, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

		// A gamepad button passes the native buffer and reaches OuyaController, which stores it
		// under player 0.
		assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(controller.getButton(KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(mActivity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(kDeviceId, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		assertFalse(controller.getButton(KeyEvent.KEYCODE_BUTTON_A));

		// The menu button is latched until the next frame update
		playerFrame();
		// The frame taken just above clears any earlier latch, so bit 0 of byte 2 read next comes
		// from this press alone. The second read gets 0 with no key up in between, because the
		// first read cleared it.
		assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_MENU, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(1, playerFrame()[2] & 1);
		assertEquals(0, playerFrame()[2] & 1);

		// An unpaired device is not handled
		assertFalse(mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(99, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		// Device 99 matches no paired controller, so getPlayerNumByDeviceId gives -1 and both
		// handlers answer false.
		assertFalse(mActivity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(99, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));

		// Releasing L1 asks for the soft keyboard
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Only the release of L1 is sent, with no press before it, and that alone is expected to
		// show the soft keyboard.
		mActivity.onKeyUp(KeyEvent.KEYCODE_BUTTON_L1, key(kDeviceId, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void hatAxesBecomeDpadPresses()
	{
		start();
		// HAT_X at -1 sets bit 4 of byte 2, value 16.
		assertTrue(mActivity.onGenericMotionEvent(motion(kDeviceId, MotionEvent.AXIS_HAT_X, -1.0f)));
		assertEquals(1 << 4, playerFrame()[2]);
		// This event replaces every axis, so HAT_X falls back to 0, and only HAT_Y at +1 shows, as
		// bit 3, value 8.
		mActivity.onGenericMotionEvent(motion(kDeviceId, MotionEvent.AXIS_HAT_Y, 1.0f));
		assertEquals(1 << 3, playerFrame()[2]);
		// A half deflection of HAT_X sets no d-pad bit, and HAT_Y was reset to 0 by this event.
		mActivity.onGenericMotionEvent(motion(kDeviceId, MotionEvent.AXIS_HAT_X, 0.5f));
		assertEquals(0, playerFrame()[2]);

		// Motion from an unpaired device is not consumed.
		assertFalse(mActivity.onGenericMotionEvent(motion(99, MotionEvent.AXIS_HAT_X, 1.0f)));
	}

	@Test
	public void frameUpdatePacksEachPairedControllerInNineBytes()
	{
		start();
		mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		mActivity.onGenericMotionEvent(motion(kDeviceId, MotionEvent.AXIS_X, 0.5f));
		byte[] frame = JNIInterface.ToaOuyaControllerFrameUpdate();
		// The frame is 36 bytes, four controllers times nine, even though only one controller is
		// paired.
		assertEquals(36, frame.length);
		// Marker and player, buttons, menu and d-pad, then the axes with a dead zone of 0.25
		assertEquals("[" + (1 | mPlayer << 4) + ", 1, 0, 63, 0, 0, 0, 0, 0]", Arrays.toString(playerFrame()));
		for (int i = 9; i < 36; ++i)
		{
			// Indices wrap modulo 36, so the 27 bytes outside this player's slice are checked
			// whatever slot it holds.
			assertEquals(0, frame[(mPlayer * 9 + i) % 36]);
		}
	}

	@Test
	public void emulatorSendsTheRawKeyBufferAndSkipsTheController()
	{
		// Setting Build.PRODUCT through reflection before start() makes the activity detect an
		// emulator.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "sdk_google_tv");
		start();
		assertTrue(mActivity.mIsEmulator);
		mActivity.onKeyDown(KeyEvent.KEYCODE_Z, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		mActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		mActivity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(kDeviceId, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		mActivity.onGenericMotionEvent(motion(kDeviceId, MotionEvent.AXIS_HAT_X, -1.0f));
		byte[] frame = JNIInterface.ToaOuyaControllerFrameUpdate();
		mActivity.onKeyUp(KeyEvent.KEYCODE_Z, key(kDeviceId, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
		mActivity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(kDeviceId, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));

		// The frame carries the raw key buffer from the presses above instead of packed controller
		// bytes.
		assertEquals("[1, 1, 2, 0]", Arrays.toString(Arrays.copyOf(frame, 4)));
		// Neither the button nor the hat motion reached the controller, which still holds its
		// initial false and 0.0.
		assertFalse(OuyaController.getControllerByPlayer(mPlayer).getButton(KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(0.0f, OuyaController.getControllerByPlayer(mPlayer).getAxisValue(MotionEvent.AXIS_HAT_X), 0.0f);
	}

	@Test
	public void windowFocusPausesAndResumesTheNativeSide()
	{
		start();
		// The calls made during start() are dropped, so only the two focus changes are left to
		// compare.
		ShadowJNIInterface.sCalls.clear();
		mController.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(Arrays.asList("NativePause()", "NativeResume()"), ShadowJNIInterface.sCalls);
	}

	@Test
	public void productsAreReadByGameKey()
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		assertEquals(11, JNIInterface.RequestProducts());
		idle();
		// The three answers come only after idle(); they are the catalog products that match game
		// keys.
		assertEquals(3, ShadowJNIInterface.sCalls.size());

		assertEquals("1 Help", JNIInterface.GetProductString("shop.help.consumable.1-1", "name"));
		assertEquals("One hint for any puzzle", JNIInterface.GetProductString("shop.help.consumable.1-1", "Description"));
		assertEquals("$0.99", JNIInterface.GetProductString("shop.help.consumable.1-1", "formattedPrice"));
		assertEquals("NSOC_help_1-1", JNIInterface.GetProductString("shop.help.consumable.1-1", "identifier"));
		// Any field name the product does not have reads as "unsupported".
		assertEquals("unsupported", JNIInterface.GetProductString("shop.help.consumable.1-1", "colour"));
		assertEquals(0.99, JNIInterface.GetProductDouble("shop.help.consumable.1-1", "localPrice"), 0.0);
		// A game key whose product the store lacks
		assertEquals("unsupported", JNIInterface.GetProductString("shop.hard.entitlement.1-201", "name"));
		// A missing product gives -1.0 for numeric fields, matching "unsupported" for strings.
		assertEquals(-1.0, JNIInterface.GetProductDouble("shop.hard.entitlement.1-201", "localPrice"), 0.0);
	}

	@Test
	public void productsFailWhenTheStoreIsOffline()
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		OuyaFacade.getInstance().setOffline(true);
		JNIInterface.RequestProducts();
		idle();
		// failIfOffline answers with 503 and the message "The store is offline", which reaches the
		// native side as the failure text.
		assertEquals(Arrays.asList("NativeSendIAPEvent(requestProductFailure, The store is offline)"),
			ShadowJNIInterface.sCalls);
	}

	@Test
	public void gamerIsReadOnceTheStoreAnswers()
	{
		start();
		// No idle() is needed here: the gamer answer posted during start() has already been
		// delivered by the time setup() returns.
		assertEquals("gamer-a", JNIInterface.GetUserId());
		assertEquals("Alice", JNIInterface.GetUserName());
		assertFalse(JNIInterface.GetIsWaitingForUserId());
	}

	@Test
	public void gamerIsAskedForAgainAfterAFailure()
	{
		// With no gamer, requestGamerInfo answers onFailure with 401, and the activity is expected
		// to keep waiting and ask again.
		OuyaFacade.getInstance().signIn(null);
		start();
		assertTrue(JNIInterface.GetIsWaitingForUserId());
		OuyaFacade.getInstance().signIn(new GamerInfo("gamer-b", "Bob"));
		// The repeated request is answered by this idle(), now with the newly signed-in gamer.
		idle();
		assertEquals("gamer-b", JNIInterface.GetUserId());
	}

	@Test
	public void anotherGamerThanAtTheLastPauseReachesTheNativeSide()
	{
		start();
		// No reset() happens between runs, so the same facade and the same gamer serve every
		// start() in this test.
		mController.pause().stop().destroy();
		start();
		mController.pause().stop().destroy();
		// Two runs with the same gamer raise no change event.
		assertFalse(ShadowJNIInterface.sCalls.toString().contains("NativeUserChangeRequested"));

		OuyaFacade.getInstance().signIn(new GamerInfo("gamer-b", "Bob"));
		start();
		int changes = 0;
		for (String call : ShadowJNIInterface.sCalls)
		{
			changes += call.startsWith("NativeUserChangeRequested") ? 1 : 0;
		}
		assertEquals(1, changes);
		// The change event carries the id from the last pause first, then the new id.
		assertTrue(ShadowJNIInterface.sCalls.contains("NativeUserChangeRequested(gamer-a, gamer-b)"));
	}

	@Test
	public void stringsForTheNativeSide()
	{
		// The well-known MD5 digest of "abc", as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", JNIInterface.ComputeMD5Hash("abc"));
		String grid = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
		String encrypted = JNIInterface.EncryptString(grid);
		assertNotEquals("", encrypted);
		// Encryption yields a non-empty string with no line breaks, which decrypts back to the
		// 81-character grid.
		assertFalse(encrypted.contains("\n"));
		assertEquals(grid, JNIInterface.DecryptString(encrypted, true));
		// Input that is not valid Base64 decrypts to an empty string rather than throwing.
		assertEquals("", JNIInterface.DecryptString("not*base64", true));
		// A space encodes as %20, not as a plus sign.
		assertEquals("a%20b%26c", JNIInterface.EncodeURI("a b&c"));
		assertEquals("a b&c", JNIInterface.DecodeURI("a%20b%26c"));
	}

	@Test
	public void deviceFactsForTheNativeSide()
	{
		start();
		// The values come from Robolectric's default package info, before any test changes it.
		assertEquals(1, JNIInterface.GetVersionCode());
		assertEquals("1.0", JNIInterface.GetVersionName());
		assertTrue(JNIInterface.GetExternalFilesDir().length() > 0);

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 5000000;
		// The shadow ActivityManager supplies this memory info to the activity.
		shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(5000000, JNIInterface.GetFreeMemory());
		JNIInterface.PrintFreeMemory("memoryTag");
		// PrintFreeMemory logs under the tag it is given, as "Memory: " followed by the byte
		// count.
		assertEquals("Memory: 5000000", ShadowLog.getLogsForTag("memoryTag").get(0).msg);

		assertTrue(JNIInterface.IsConnected());
		// With no active network, IsConnected is false.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(JNIInterface.IsConnected());
	}

	@Test
	public void deepLinkOpensInAnAppThatTakesIt()
	{
		start();
		JNIInterface.ViewDeepLink("ouya://store/sudoku");
		// With no app for the link, nothing starts and the menu receiver stays registered.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		assertNotNull(mActivity.mReceiver);

		ComponentName store = new ComponentName("tv.ouya.store", "tv.ouya.store.Browser");
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("ouya");
		// Registering an activity with a VIEW, DEFAULT and ouya-scheme filter makes the link
		// resolvable.
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(store, filter);
		JNIInterface.ViewDeepLink("ouya://store/sudoku");
		assertEquals(Uri.parse("ouya://store/sudoku"), shadowOf(mActivity).getNextStartedActivity().getData());
		// Once the link opens, the receiver is dropped.
		assertNull(mActivity.mReceiver);
	}

	@Test
	public void destroyShutsTheFacadeDown()
	{
		start();
		mController.pause().stop().destroy();
		assertFalse(OuyaFacade.getInstance().isInitialized());
	}

	/**
	 * Prefix of each logged IAP event; the event name, a comma and its argument follow, closed by
	 * ")".
	 */
	private static final String kEvent = "NativeSendIAPEvent(";

	private ToaPurchaseListener listenerSharingTheManagersRequests()
	{
		// Builds a second listener for NSOC_help_1-1 that shares the manager's public key and its
		// map of outstanding requests, so a test can replay a reply to it.
		ToaPurchaseManager manager = mActivity.GetPurchaseManager();
		PublicKey publicKey = ReflectionHelpers.getField(manager, "mPublicKey");
		Map<String, Product> requests = ReflectionHelpers.getField(manager, "mOutstandingPurchaseRequests");
		return new ToaPurchaseListener(manager.GetProduct("NSOC_help_1-1"), publicKey, requests);
	}

	@Test
	public void unpaidPurchaseIsCancelledAndLeavesNoReceipts()
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		// A known game key returns 0; the store's answer arrives only after idle().
		assertEquals(0, JNIInterface.RequestPurchase("shop.help.consumable.1-1"));
		idle();
		JNIInterface.RequestReceipts();
		idle();
		List<String> calls = ShadowJNIInterface.sCalls;
		assertEquals(3, calls.size());
		assertEquals(kEvent + "requestPurchaseProcessing, )", calls.get(0));
		assertEquals(kEvent + "requestPurchaseCancel, NSOC_help_1-1)", calls.get(1));
		// An unpaid purchase records no receipt, so the receipts answer holds only its success
		// event, with no ItemID events.
		assertTrue(calls.get(2).startsWith(kEvent + "requestReceiptsSuccess, "));
	}

	@Test
	public void paidPurchaseSucceedsOnceAndShowsInTheReceipts() throws Exception
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		// The store now opens the sealed request with its private key, records a receipt and
		// answers with the uuid.
		OuyaFacade.getInstance().setPaying(true);
		assertEquals(0, JNIInterface.RequestPurchase("shop.help.consumable.1-1"));
		idle();
		List<String> calls = ShadowJNIInterface.sCalls;
		assertEquals(kEvent + "requestPurchaseProcessing, )", calls.get(0));
		String success = kEvent + "requestPurchaseSuccess, ";
		assertTrue(calls.get(1).startsWith(success));
		// The argument is taken between the prefix and the closing ")" and Base64-decoded, giving
		// the sealed reply that holds key, iv and blob.
		String reply = new String(Base64.decode(calls.get(1).substring(success.length(), calls.get(1).length() - 1), 0));
		assertTrue(new JSONObject(reply).has("key"));

		// The same reply again matches no outstanding request
		listenerSharingTheManagersRequests().onSuccess(reply);
		// By this point the uuid in the reply no longer matches any outstanding request.
		assertEquals(kEvent + "requestPurchaseFailure, Purchased product is not the same as purchase request product)",
			calls.get(2));

		JNIInterface.RequestReceipts();
		idle();
		// Receipts add one ItemID event per recorded receipt, then the success event, for five
		// calls in all.
		assertEquals(5, calls.size());
		assertEquals(kEvent + "requestReceiptsItemID, NSOC_help_1-1)", calls.get(3));
		assertTrue(calls.get(4).startsWith(kEvent + "requestReceiptsSuccess, "));
	}

	@Test
	public void purchaseAndReceiptsFailWhenTheStoreIsOffline()
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		OuyaFacade.getInstance().setOffline(true);
		JNIInterface.RequestPurchase("shop.help.consumable.1-1");
		JNIInterface.RequestReceipts();
		idle();
		// Processing is logged before any answer; the two failures then follow in the order the
		// requests were posted.
		assertEquals(Arrays.asList(kEvent + "requestPurchaseProcessing, )",
			kEvent + "requestPurchaseFailure, The store is offline)",
			kEvent + "requestReceiptsFailure, The store is offline)"), ShadowJNIInterface.sCalls);
	}

	@Test
	public void unknownGameKeyAndUnencryptedReplyAreErrors()
	{
		start();
		ShadowJNIInterface.sCalls.clear();
		// An unknown game key returns 100 and logs its error at once, without a looper idle.
		assertEquals(100, JNIInterface.RequestPurchase("shop.unknown.item"));
		// A reply without key, iv and blob fields is rejected as not encrypted.
		listenerSharingTheManagersRequests().onSuccess("{\"identifier\": \"NSOC_help_1-1\"}");
		assertEquals(Arrays.asList(kEvent + "requestPurchaseError, Product not found)",
			kEvent + "requestPurchaseFailure, Purchase response is not encrypted)"), ShadowJNIInterface.sCalls);
	}
}

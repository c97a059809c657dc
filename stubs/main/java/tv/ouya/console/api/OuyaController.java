// Stand-in for the OUYA ODK (tv.ouya.console.api): the controllers, a device. Up to four are
// paired with input devices by the start or a test (pair); each keeps its buttons and axes from
// the key and motion events of its device.
package tv.ouya.console.api;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

public class OuyaController
{
	private static final OuyaController[] sControllers = new OuyaController[4];

	private final int mDeviceId;
	private final boolean[] mButtons = new boolean[KeyEvent.getMaxKeyCode() + 1];
	private final float[] mAxes = new float[MotionEvent.AXIS_GENERIC_16 + 1];

	private OuyaController(int deviceId)
	{
		mDeviceId = deviceId;
	}

	public static void init(Context context)
	{
	}

	public static void showCursor(boolean visible)
	{
	}

	// Stand-in call: pairs a controller with the input device and gives its player number, or -1
	// when all four are paired.
	public static int pair(int deviceId)
	{
		for (int i = 0; i < sControllers.length; ++i)
		{
			if (sControllers[i] == null)
			{
				sControllers[i] = new OuyaController(deviceId);
				return i;
			}
		}
		return -1;
	}

	static void unpairAll()
	{
		Arrays.fill(sControllers, null);
	}

	public static int getPlayerNumByDeviceId(int deviceId)
	{
		for (int i = 0; i < sControllers.length; ++i)
		{
			if (sControllers[i] != null && sControllers[i].mDeviceId == deviceId)
			{
				return i;
			}
		}
		return -1;
	}

	public static OuyaController getControllerByPlayer(int playerNum)
	{
		return sControllers[playerNum];
	}

	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return setButton(keyCode, event, true);
	}

	public static boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return setButton(keyCode, event, false);
	}

	private static boolean setButton(int keyCode, KeyEvent event, boolean pressed)
	{
		int playerNum = getPlayerNumByDeviceId(event.getDeviceId());
		if (playerNum == -1)
		{
			return false;
		}
		sControllers[playerNum].mButtons[keyCode] = pressed;
		return true;
	}

	public static boolean onGenericMotionEvent(MotionEvent event)
	{
		int playerNum = getPlayerNumByDeviceId(event.getDeviceId());
		if (playerNum == -1)
		{
			return false;
		}
		float[] axes = sControllers[playerNum].mAxes;
		for (int axis = 0; axis < axes.length; ++axis)
		{
			axes[axis] = event.getAxisValue(axis);
		}
		return true;
	}

	public boolean getButton(int button)
	{
		return mButtons[button];
	}

	public float getAxisValue(int axis)
	{
		return mAxes[axis];
	}
}

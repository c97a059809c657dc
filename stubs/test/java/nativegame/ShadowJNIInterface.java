// Stand-in for the native game library "game" (not the game): a Robolectric shadow of the
// JNIInterface native methods that the Java side calls. Each call is recorded in order, as the
// native game would receive it, and logged.
package nativegame;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.telvirel.sudokuOuya.JNIInterface;

@Implements(JNIInterface.class)
public class ShadowJNIInterface
{
	public static final List<String> sCalls = new ArrayList<String>();

	@Implementation
	protected static void NativePause()
	{
		record("NativePause()");
	}

	@Implementation
	protected static void NativeResume()
	{
		record("NativeResume()");
	}

	@Implementation
	protected static void NativeUserChangeRequested(String inOldUser, String inNewUser)
	{
		record("NativeUserChangeRequested(" + inOldUser + ", " + inNewUser + ")");
	}

	@Implementation
	protected static void NativeSendIAPEvent(String inEventCode, String inEventData)
	{
		record("NativeSendIAPEvent(" + inEventCode + ", " + inEventData + ")");
	}

	private static void record(String call)
	{
		Log.d("game", call);
		sCalls.add(call);
	}
}

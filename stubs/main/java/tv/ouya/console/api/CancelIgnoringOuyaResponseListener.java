// Stand-in for the OUYA ODK (tv.ouya.console.api): a listener that ignores cancel.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T>
{
	@Override
	public void onCancel()
	{
	}
}

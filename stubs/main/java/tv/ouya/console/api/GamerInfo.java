// Stand-in for the OUYA ODK (tv.ouya.console.api): the signed-in gamer.
package tv.ouya.console.api;

public class GamerInfo
{
	private final String mUuid;
	private final String mUsername;

	public GamerInfo(String uuid, String username)
	{
		mUuid = uuid;
		mUsername = username;
	}

	public String getUuid()
	{
		return mUuid;
	}

	public String getUsername()
	{
		return mUsername;
	}
}

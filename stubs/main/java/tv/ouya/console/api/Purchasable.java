// Stand-in for the OUYA ODK (tv.ouya.console.api): a product asked for, and for a purchase the
// request encrypted for the store (all three parts Base64).
package tv.ouya.console.api;

public class Purchasable
{
	final String mIdentifier;
	final String mEncryptedKey;
	final String mIv;
	final String mEncryptedPayload;

	public Purchasable(String identifier)
	{
		this(identifier, null, null, null);
	}

	public Purchasable(String identifier, String encryptedKey, String iv, String encryptedPayload)
	{
		mIdentifier = identifier;
		mEncryptedKey = encryptedKey;
		mIv = iv;
		mEncryptedPayload = encryptedPayload;
	}

	@Override
	public String toString()
	{
		return mIdentifier;
	}
}

// Stand-in for the OUYA ODK (tv.ouya.console.api): a product that the gamer has paid for.
package tv.ouya.console.api;

public class Receipt
{
	private final String mIdentifier;
	private final String mFormattedPrice;

	public Receipt(String identifier, String formattedPrice)
	{
		mIdentifier = identifier;
		mFormattedPrice = formattedPrice;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getFormattedPrice()
	{
		return mFormattedPrice;
	}
}

// Stand-in for the OUYA ODK (tv.ouya.console.api): a product of the store's catalog, read from
// its JSON; the price is formatted from the local price and the currency code.
package tv.ouya.console.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Product
{
	private final String mIdentifier;
	private final String mName;
	private final String mDescription;
	private final double mLocalPrice;
	private final String mCurrencyCode;

	public Product(JSONObject json) throws JSONException
	{
		mIdentifier = json.getString("identifier");
		mName = json.getString("name");
		mDescription = json.optString("description");
		mLocalPrice = json.getDouble("localPrice");
		mCurrencyCode = json.getString("currencyCode");
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public double getLocalPrice()
	{
		return mLocalPrice;
	}

	public String getFormattedPrice()
	{
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setCurrency(Currency.getInstance(mCurrencyCode));
		return format.format(mLocalPrice);
	}
}

// Stand-in for the OUYA ODK (tv.ouya.console.api): the facade of the OUYA service, sign-in and
// store. Not the service: the signed-in gamer, the catalog (catalog.json) and the receipts live
// here, and each request is answered on the main thread after the call has returned. A purchase
// is answered unpaid (cancel) unless a test's own call has set the store to pay; then the store
// opens the request with its private key (store.pk8), records a receipt and answers with the uuid.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OuyaFacade
{
	private static OuyaFacade sInstance = new OuyaFacade();

	private boolean mInitialized;
	private boolean mTestMode;
	private GamerInfo mGamer;
	private boolean mOffline;
	private boolean mPaying;
	private final List<Product> mCatalog = new ArrayList<Product>();
	private final JSONArray mReceipts = new JSONArray();
	private final PrivateKey mStoreKey;

	private OuyaFacade()
	{
		try
		{
			JSONArray catalog = new JSONArray(new String(
					OuyaFacade.class.getResourceAsStream("catalog.json").readAllBytes(), "UTF-8"));
			for (int i = 0; i < catalog.length(); ++i)
			{
				mCatalog.add(new Product(catalog.getJSONObject(i)));
			}
			mStoreKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					OuyaFacade.class.getResourceAsStream("store.pk8").readAllBytes()));
		}
		catch (IOException | GeneralSecurityException | JSONException e)
		{
			throw new IllegalStateException("The store stand-in cannot read its files", e);
		}
	}

	public static OuyaFacade getInstance()
	{
		return sInstance;
	}

	// Stand-in call: the service as on a console just switched on, with no gamer signed in, the
	// catalog of catalog.json, no receipts, the store online and unpaid, and no controller paired.
	public static void reset()
	{
		sInstance = new OuyaFacade();
		OuyaController.unpairAll();
	}

	// Stand-in call: the gamer that sign-in answers with, or none (null).
	public void signIn(GamerInfo gamer)
	{
		mGamer = gamer;
	}

	// Stand-in call, for a test only: every store request fails.
	public void setOffline(boolean offline)
	{
		mOffline = offline;
	}

	// Stand-in call, for a test only: purchases are paid instead of cancelled.
	public void setPaying(boolean paying)
	{
		mPaying = paying;
	}

	public void init(Context context, String developerId)
	{
		mInitialized = true;
	}

	public boolean isInitialized()
	{
		return mInitialized;
	}

	public void setTestMode()
	{
		mTestMode = true;
	}

	public boolean isTestMode()
	{
		return mTestMode;
	}

	public void shutdown()
	{
		mInitialized = false;
	}

	public void requestGamerInfo(final OuyaResponseListener<GamerInfo> listener)
	{
		answer(() -> {
			if (mGamer == null)
			{
				listener.onFailure(401, "No gamer is signed in", Bundle.EMPTY);
			}
			else
			{
				listener.onSuccess(mGamer);
			}
		});
	}

	public void requestProductList(final List<Purchasable> purchasables,
			final OuyaResponseListener<ArrayList<Product>> listener)
	{
		answer(() -> {
			if (failIfOffline(listener))
			{
				return;
			}
			ArrayList<Product> products = new ArrayList<Product>();
			for (Purchasable purchasable : purchasables)
			{
				Product product = findProduct(purchasable.mIdentifier);
				if (product != null)
				{
					products.add(product);
				}
			}
			listener.onSuccess(products);
		});
	}

	public void requestPurchase(final Purchasable purchasable, final OuyaResponseListener<String> listener)
	{
		answer(() -> {
			if (failIfOffline(listener))
			{
				return;
			}
			if (!mPaying)
			{
				listener.onCancel();
				return;
			}
			try
			{
				JSONObject request = OuyaEncryptionHelper.open(mStoreKey, purchasable.mEncryptedKey,
						purchasable.mIv, purchasable.mEncryptedPayload);
				Product product = findProduct(request.getString("identifier"));
				if (product == null)
				{
					listener.onFailure(404, "No such product", Bundle.EMPTY);
					return;
				}
				mReceipts.put(new JSONObject().put("identifier", product.getIdentifier())
						.put("formattedPrice", product.getFormattedPrice()));
				listener.onSuccess(OuyaEncryptionHelper.seal(mStoreKey,
						new JSONObject().put("uuid", request.getString("uuid"))).toString());
			}
			catch (IOException | GeneralSecurityException | JSONException e)
			{
				listener.onFailure(400, "Unreadable purchase request: " + e.getMessage(), Bundle.EMPTY);
			}
		});
	}

	public void requestReceipts(final OuyaResponseListener<String> listener)
	{
		answer(() -> {
			if (failIfOffline(listener))
			{
				return;
			}
			try
			{
				listener.onSuccess(OuyaEncryptionHelper.seal(mStoreKey,
						new JSONObject().put("receipts", mReceipts)).toString());
			}
			catch (GeneralSecurityException | JSONException e)
			{
				listener.onFailure(500, e.getMessage(), Bundle.EMPTY);
			}
		});
	}

	private boolean failIfOffline(OuyaResponseListener<?> listener)
	{
		if (mOffline)
		{
			listener.onFailure(503, "The store is offline", Bundle.EMPTY);
		}
		return mOffline;
	}

	private Product findProduct(String identifier)
	{
		for (Product product : mCatalog)
		{
			if (product.getIdentifier().equals(identifier))
			{
				return product;
			}
		}
		return null;
	}

	private static void answer(Runnable reply)
	{
		new Handler(Looper.getMainLooper()).post(reply);
	}
}

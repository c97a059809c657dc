/*
 * Connects the game's item names to store product identifiers and runs the store calls for product
 * lists, receipts and purchases. Each call's result is forwarded to native code through
 * JNIInterface.SendIAPEvent. The constructor loads an RSA public key from a raw resource, and
 * receipt decryption and purchase encryption rely on that key. For a purchase, RequestPurchase
 * encrypts a JSON request that holds a random uuid. It records uuid to product in a map it shares
 * with a ToaPurchaseListener, which removes the entry when the reply arrives.
 */
package com.telvirel.sudokuOuya;

import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

public class ToaPurchaseManager 
{
    // Constants
    public  static final String sLogTag    		= "ToaPurchaseManager"; 
    /**
     * Keys are game-side item names and values are store identifiers. GetIAPValue maps a key to
     * its value and GetIAPKey maps a value back to its key, while RequestProducts sends every
     * value.
     */
    private static final Map<String, String> sIAPItemIDMap = new HashMap<String, String>();
    static {
    	sIAPItemIDMap.put( "shop.help.consumable.1-1", 		"NSOC_help_1-1" );
    	sIAPItemIDMap.put( "shop.help.consumable.6-1", 		"NSOC_help_6-1" );
    	sIAPItemIDMap.put( "shop.help.consumable.14-1", 	"NSOC_help_14-1" );
    	sIAPItemIDMap.put( "shop.help.consumable.30-1", 	"NSOC_help_30-1" );
    	sIAPItemIDMap.put( "shop.help.consumable.100-1",	"NSOC_help_100-1" );

       	sIAPItemIDMap.put( "shop.easy.entitlement.1-51",	"NSOE_easy_1-51" );
    	sIAPItemIDMap.put( "shop.easy.entitlement.1-52",  	"NSOE_easy_1-52" );

       	sIAPItemIDMap.put( "shop.normal.entitlement.1-101",	"NSOE_normal_1-101" );
    	sIAPItemIDMap.put( "shop.normal.entitlement.1-102",	"NSOE_normal_1-102" );

       	sIAPItemIDMap.put( "shop.hard.entitlement.1-201",	"NSOE_hard_1-201" );
    	sIAPItemIDMap.put( "shop.hard.entitlement.1-202",	"NSOE_hard_1-202" );
    }

    
    private PublicKey 										mPublicKey;
    private Map<String, Product> 							mOutstandingPurchaseRequests = new HashMap<String, Product>();
    /**
     * Created on the first RequestProducts call and reused by later calls.
     */
    private CancelIgnoringOuyaResponseListener<ArrayList<Product>> mProductListListener = null;
    /**
     * Created on the first RequestReceipts call and reused by later calls.
     */
    private CancelIgnoringOuyaResponseListener<String> 		mReceiptListListener = null;
    /**
     * Stays null until the first successful product list reply; GetProduct dereferences it, so it
     * must not be called before then.
     */
    private ArrayList<Product> 								mProducts = null;
    /**
     * Read when the object is created, so ToaSudokuOuya.sRef must be set first; InitPublicKey uses
     * it to reach the resources.
     */
    private ToaSudokuOuya									mApplicationRef = ToaSudokuOuya.sRef;

    ToaPurchaseManager()
    {
    	InitPublicKey();
    }
    
    public ArrayList<Product> GetProducts()
    {
    	return mProducts;
    }

    /**
     * Does a linear search by store identifier and returns null when nothing matches.
     */
    public Product GetProduct( String inProductId )
    {
    	for(int i=0;i<mProducts.size();++i)
    	{
    		Product checkObject = mProducts.get(i);
    		if( checkObject.getIdentifier().equals( inProductId ) )
    		{
    			return checkObject;
    		}
    	}
    	return null;
    }
    
    public String GetIAPKey( String inIAPValue )
    {
    	// Iterate over sIAPItemIDMap looking for a value that = inIAPValue
    	// Return the key if there's a match.

    	Set<Entry<String, String>> iapMapEntries = sIAPItemIDMap.entrySet();
    	// Scans for a matching value; the values here are all distinct, so at most one key
    	// matches.
    	for( Entry<String, String> entry : iapMapEntries )
    	{
    		if( entry.getValue().equals( inIAPValue ) )
    		{
    			return entry.getKey();
    		}
    	}
    	Log.e( sLogTag, "Error: Couldn't find " + inIAPValue + " value in HashMap!?" );
    	// An unknown value comes back unchanged, e.g. "NSOC_help_6-1" gives
    	// "shop.help.consumable.6-1" but "x" gives "x".
    	return inIAPValue;
    }

    public String GetIAPValue( String inIAPKey )
    {
    	// Look up inIAPKey in sIAPItemIDMap.
    	// Return the value if there's a match, otherwise the key itself.

    	if( sIAPItemIDMap.containsKey( inIAPKey ) )
    	{
    		return sIAPItemIDMap.get( inIAPKey );
    	}
    	else
    	{
	    	Log.e( sLogTag, "Error: Couldn't find " + inIAPKey + " key in HashMap!?" );
    		// As in GetIAPKey, a miss returns the input itself, so callers cannot tell a miss from
    		// a match by the result alone.
    		return inIAPKey;
    	}
    }
    
    public void InitPublicKey( )
    {
    	Log.d( sLogTag, "InitPublicKey()" );
    	try 
    	{
    		// Create the public key from the resource file.
    		InputStream 		inputStream = mApplicationRef.getResources().openRawResource( R.raw.key );
    		// The buffer is sized from available() and filled by a single read call.
    		byte[] 				applicationKey = new byte[ inputStream.available() ];
			KeyFactory 			keyFactory = KeyFactory.getInstance( "RSA" );

			inputStream.read( applicationKey );
			inputStream.close();

			// The resource bytes are parsed as an X.509 SubjectPublicKeyInfo encoding of the RSA
			// key.
			X509EncodedKeySpec 	keySpec = new X509EncodedKeySpec( applicationKey );

			mPublicKey = keyFactory.generatePublic( keySpec );
			Log.d( sLogTag, "InitPublicKey() successful: " + mPublicKey.toString() );
    	} 
    	catch( Exception e ) 
    	{
    		// On any failure mPublicKey stays null, and receipt decryption and purchase encryption
    		// both use it later.
    		Log.e( sLogTag, "Unable to create encryption key", e );
    	}
    }

    /**
     * Returns how many identifiers were requested, which is the map size, eleven with the entries
     * above.
     */
    public int RequestProducts()
    {
    	LinkedList<Purchasable> productIDList = new LinkedList<Purchasable>();
    	Set<Entry<String, String>> iapMapEntries = sIAPItemIDMap.entrySet();
    	for( Entry<String, String> entry : iapMapEntries )
    	{
    		productIDList.add( new Purchasable( entry.getValue() ) );
    	}
    
    	Log.d( sLogTag, "RequestProducts(" + productIDList.toString() + ")" );
    	
    	if( mProductListListener == null )
    	{
	    	mProductListListener = new CancelIgnoringOuyaResponseListener<ArrayList<Product>>() 
	    	{
	    		@Override
	    		public void onSuccess(ArrayList<Product> inProductList) 
	    		{
	    	    	// Each success replaces the cached list, and each product is reported under
	    	    	// its game-side key.
	    	    	mProducts = inProductList;
	    			for( Product product : inProductList )
	    			{
	    				Log.d( sLogTag, String.format( "%s costs %s [%s]", product.getName(), product.getFormattedPrice(), GetIAPKey( product.getIdentifier() ) ) );
	    		        JNIInterface.SendIAPEvent( "requestProductSuccess", GetIAPKey( product.getIdentifier() ) );
	    			}
	    		}
	    		
	    		@Override
	    		public void onFailure(int inErrorCode, String inErrorMessage, Bundle inOptionalData)
	    		{
	    			Log.d( sLogTag, inErrorMessage );
	    			JNIInterface.SendIAPEvent( "requestProductFailure", inErrorMessage );
	    		}
	    	};
    	}
    	
    	OuyaFacade.getInstance().requestProductList( productIDList, mProductListListener );
    	return productIDList.size();
    }
    
    public void RequestReceipts()
    {
    	Log.d( sLogTag, "RequestReceipts()" );
    	
    	if( mReceiptListListener == null )
    	{
	    	mReceiptListListener = new CancelIgnoringOuyaResponseListener<String>() 
	    	{
	    		@Override
	    		public void onSuccess( String inReceiptDataString ) 
	    		{
	    	    	OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
	    	    	List<Receipt> receipts;
	    	    	try 
	    	    	{
		    			JSONObject response = new JSONObject( inReceiptDataString );
		    			receipts = helper.decryptReceiptResponse( response, mPublicKey );
	    	    	} 
	    	    	catch( Exception e )
	    	    	{
	        			// Any parse or decryption error is rethrown unchecked from the callback,
	        			// so neither a success nor a failure event is sent.
	        			throw new RuntimeException( e );
	    	    	}

	    	    	for( Receipt receipt : receipts )
	    			{
	    				Log.d( sLogTag, "Receipt Found: " + receipt.getIdentifier() + " for " + receipt.getFormattedPrice() );
	    				JNIInterface.SendIAPEvent( "requestReceiptsItemID", receipt.getIdentifier() );
	    			}
	    			// This sends a JSON string back to C++ land.
	    	        JNIInterface.SendIAPEvent( "requestReceiptsSuccess", android.util.Base64.encodeToString( inReceiptDataString.getBytes(), android.util.Base64.NO_WRAP ) );
	    		}

	    		@Override
	    		public void onFailure(int inErrorCode, String inErrorMessage, Bundle inOptionalData)
	    		{
	    			Log.e( sLogTag, inErrorMessage );
	    	        JNIInterface.SendIAPEvent( "requestReceiptsFailure", inErrorMessage );
	    		}
	    	};
	    }

		// Each call reuses the single lazily created listener.
		OuyaFacade.getInstance().requestReceipts( mReceiptListListener );
    }
    
    /**
     * Needs mPublicKey to be loaded and the "BC" security provider to be available, otherwise the
     * cipher calls throw.
     */
    public void RequestPurchase( Product inProduct ) throws GeneralSecurityException, UnsupportedEncodingException, JSONException
    {
    	Log.d( sLogTag, "RequestPurchase" );
    	
        // Create an encryption key.  A different one for each transaction.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

        byte[] keyBytes = new byte[16];
        JSONObject purchaseRequest = new JSONObject();
        
        SecureRandom randomNumberGenerator = new SecureRandom();
        // The uuid is 64 random bits in hex, e.g. nextLong() of 255 gives "ff" and -1 gives
        // "ffffffffffffffff".
        String uuid = Long.toHexString( randomNumberGenerator.nextLong() );
        purchaseRequest.put( "uuid", uuid );
        purchaseRequest.put( "identifier", inProduct.getIdentifier() );
        String purchaseRequestJson = purchaseRequest.toString();
        // Sixteen random bytes give a fresh AES-128 key for every purchase.
        randomNumberGenerator.nextBytes( keyBytes );
        SecretKey key = new SecretKeySpec( keyBytes, "AES" );

        // A fresh random IV is sent unencrypted alongside the payload, because the receiver needs
        // it to decrypt.
        byte[] iv = new byte[16];
        randomNumberGenerator.nextBytes( iv );
        IvParameterSpec ivSpec = new IvParameterSpec( iv );

        cipher.init( Cipher.ENCRYPT_MODE, key, ivSpec);
        byte[] payload = cipher.doFinal( purchaseRequestJson.getBytes( "UTF-8" ) );
        // The same variable now holds an RSA cipher that wraps the AES key with the application's
        // public key.
        cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "BC" );
        cipher.init( Cipher.ENCRYPT_MODE, mPublicKey );

        byte[] encryptedKey = cipher.doFinal( keyBytes );
        // Carries the identifier plus the wrapped key, IV and encrypted request, each Base64
        // encoded with NO_WRAP.
        Purchasable purchasable = new Purchasable(
                                        inProduct.getIdentifier(),
                                        android.util.Base64.encodeToString( encryptedKey, android.util.Base64.NO_WRAP ),
                                        android.util.Base64.encodeToString( iv, android.util.Base64.NO_WRAP ),
                                        android.util.Base64.encodeToString( payload, android.util.Base64.NO_WRAP ) );

        // The entry is stored before requestPurchase so that a reply cannot arrive ahead of it,
        // and the lock matches the listener's removal.
        synchronized(mOutstandingPurchaseRequests)
        {
            mOutstandingPurchaseRequests.put(uuid, inProduct);
        }

        // Each purchase gets its own listener that holds the requested product for the identity
        // check.
        OuyaFacade.getInstance().requestPurchase( purchasable, new ToaPurchaseListener( inProduct, mPublicKey, mOutstandingPurchaseRequests ) );
    }
}

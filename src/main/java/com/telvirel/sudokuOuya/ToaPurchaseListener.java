/*
 * Handles the store's reply to one purchase request and turns it into events for native code.
 * onSuccess parses the reply as JSON and decrypts it with the public key to get a request id. It
 * removes that id's product from the map it shares with ToaPurchaseManager, locking on the map,
 * and checks the product against the one this listener was built for. If they match, it sends the
 * raw reply as a success event. Every rejection goes through onFailure, which logs the message and
 * forwards it; onCancel reports the requested product's identifier.
 */
package com.telvirel.sudokuOuya;

import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;

public class ToaPurchaseListener implements OuyaResponseListener<String>{
	/**
	 * Product this listener was made for; it is compared with the product found for the decrypted
	 * id and reported on cancel.
	 */
	private Product mProduct;
	private PublicKey mPublicKey;
	/**
	 * Keyed by request uuid and filled by ToaPurchaseManager.RequestPurchase; both classes
	 * synchronize on this map object.
	 */
	private Map<String, Product> mOutstandingPurchaseRequests;
    
    ToaPurchaseListener( Product inProduct, PublicKey inPublicKey, Map<String, Product> inOutstandingPurchaseRequests ) {
    	mProduct = inProduct;
    	mPublicKey = inPublicKey;
    	mOutstandingPurchaseRequests = inOutstandingPurchaseRequests;
    }
    
    @Override
    public void onSuccess( String inResult ) {
        Product product = null;
        try {
            OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
            JSONObject response = new JSONObject(inResult);
            // A reply counts as encrypted only when both the "key" and "iv" fields are present.
            if( response.has("key") && response.has("iv") ) { // encrypted
                // The decrypted string is used as a key into the outstanding map, whose keys are
                // the uuids RequestPurchase stored.
                String id = helper.decryptPurchaseResponse(response, mPublicKey);
                synchronized (mOutstandingPurchaseRequests) {
                    // Removing instead of reading lets each request be matched once; a repeated
                    // reply with the same id finds null and is rejected below.
                    product = mOutstandingPurchaseRequests.remove(id);
                }
                
                // verify that the purchased product is the same as the purchase request product
                if( product == null || !product.getIdentifier().equals(mProduct.getIdentifier()) ) {
                	onFailure(
            			3004,
            			"Purchased product is not the same as purchase request product", 
            			Bundle.EMPTY);
                    return;
                }
            } else { // unencrypted
                // purchase requests are always sent encrypted, so only an encrypted response can be matched to one
                onFailure(
            		3004,
            		"Purchase response is not encrypted", 
            		Bundle.EMPTY);
                return;
            }
            
            // The whole reply, not just the id, is Base64 encoded with NO_WRAP so native code gets
            // it as one unbroken string.
            JNIInterface.SendIAPEvent( "requestPurchaseSuccess", android.util.Base64.encodeToString( inResult.getBytes(), android.util.Base64.NO_WRAP ) );
        } catch (ParseException e) {
        	onFailure(
    			3004, 
    			e.getMessage(), 
    			Bundle.EMPTY);
            return;
        } catch (JSONException e) {
            // Only a JSONException whose message contains "ENCRYPTED" is retried by reading the
            // reply as a plain Product; the identifier check is the same as in the encrypted path.
            if (e.getMessage().contains("ENCRYPTED")) {
                try {
                    product = new Product(new JSONObject(inResult));
                    
                    // verify that the purchased product is the same as the purchase request product
                    if( !mProduct.getIdentifier().equals(product.getIdentifier()) ) {
                    	onFailure(
                			3004,
                			"Purchased product is not the same as purchase request product", 
                			Bundle.EMPTY);
                        return;
                    }
                } catch (JSONException e2) {
                	onFailure(
            			3004, 
            			e.getMessage(), 
            			Bundle.EMPTY);
                    return;
                }
            } else {
            	onFailure(
        			3004,
        			e.getMessage(), 
        			Bundle.EMPTY);
                return;
            }
        } catch (IOException e) {
        	onFailure(
    			3004, 
    			e.getMessage(), 
    			Bundle.EMPTY);
            return;
        } catch (GeneralSecurityException e) {
        	onFailure(
    			3004, 
    			e.getMessage(), 
    			Bundle.EMPTY);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    @Override
    public void onFailure( int inErrorCode, String inErrorMessage, Bundle inOptionalData ) {
    	Log.d( "ToaPurchaseListener", "FAILURE: " + inErrorCode + " [" + inErrorMessage + "]" );
        JNIInterface.SendIAPEvent( "requestPurchaseFailure", inErrorMessage );
    }
    
    
    @Override
    public void onCancel()
    {
    	Log.d( "ToaPurchaseListener", "PurchaseListener Invoke PurchaseCancelListener" );
        JNIInterface.SendIAPEvent( "requestPurchaseCancel", mProduct.getIdentifier() );
    }
}

/*
 * Wraps an IabHelper instance for in-app billing and reports outcomes as JSON strings to a
 * Unity-side object through the activity's InvokeUnity method. Init creates the helper once and
 * starts asynchronous setup. LoadProductList, MakePurchase, ConsumePurchase and DealActivityResult
 * act only after the setup listener has set _setupFinished; until then they silently do nothing. A
 * successful query fills _inventory, which the purchase listener extends and the consume listener
 * trims. The callback target names are static, set through SetCallback and shared by all
 * instances.
 */
package com.galritec.wlinuo2;

import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class GooglePayMgr {
    /**
     * Public key passed to IabHelper in Init; it must be assigned before Init, since the helper is
     * created only once.
     */
    public static String base64EncodedPublicKey = "";

    /**
     * Static, so one SetCallback call serves every instance, and a later call redirects all of
     * them.
     */
    private static String _callbackPurchaseObjName;
    private static String _callbackPurchaseFuncName;
    private JanaActivity _activity;
    
    protected final String TAG = this.getClass().getSimpleName();
    
	private IabHelper mHelper;
	/**
	 * Set only by a successful setup callback; every public operation checks it together with
	 * mHelper.
	 */
	private Boolean _setupFinished = false;
	
	public GooglePayMgr()
	{
	}
	
	public void Init(JanaActivity inActivity, boolean inDebugEnabled)
	{
	    //  防止 活动的多个Activity 重复处理Init
	    if(mHelper != null)
        {
            return;
        }
	    _activity = inActivity;
	    
		// Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(_activity,  base64EncodedPublicKey);
		
	    // enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(inDebugEnabled, TAG);
		
		// Setup is asynchronous; its result reaches Unity as an "init" message from
		// setupFinishedListener.
		StartSetup(setupFinishedListener);
	}
	
	public static void SetCallback(String callbackObjName, String callbackFuncName)
	{
	    _callbackPurchaseObjName = callbackObjName;
        _callbackPurchaseFuncName = callbackFuncName;
	}

	public void Destroy() {
		if (mHelper != null)
		{
		    try{
		        mHelper.dispose();
		    }
		    catch ( Exception e ) {
		        e.printStackTrace();
		    }
		} 
        // Clearing mHelper turns every later operation into a no-op until Init runs again, even
        // when dispose threw.
        mHelper = null;
	}
	
	//  unity 回调
	private void Callback(String callbackStr)
    {
        Log.e(TAG, _callbackPurchaseObjName + "  " + _callbackPurchaseFuncName + "  " + callbackStr);
        // Both names must be non-empty; otherwise the JSON is only logged and dropped.
        if (_callbackPurchaseObjName != null && !_callbackPurchaseObjName.isEmpty() && _callbackPurchaseFuncName != null && !_callbackPurchaseFuncName.isEmpty())
        {
            _activity.InvokeUnity(_callbackPurchaseObjName, _callbackPurchaseFuncName, callbackStr);
        }
    }
	
	private void CallbackError( String subType, String content )
    {
	    // Builds {type:"error", subType, content}; within this class subType is "query",
	    // "purchase" or "consume", used when a request throws synchronously.
	    JSONObject json = new JSONObject();
        
        try
        {
            json.put( "type", "error" );
            json.put( "subType", subType );
            json.put( "content", content );
        }
        catch ( JSONException e )
        {
            Log.e( TAG, e.getMessage(), e );
        }
        
        Callback( json.toString() );
    }
	
    private void StartSetup (IabHelper.OnIabSetupFinishedListener setupFinishedListener)
    {
        Log.d(TAG, "setup -> startSetup");
        // This counter is shared: StartSetup and LoadProductList reset it to 1, and the setup and
        // query listeners decrement it.
        retryLimit = 1;
        mHelper.startSetup(setupFinishedListener);
    }
    
    public void LoadProductList()
    {
        if ( mHelper != null && _setupFinished )
        {
            // Resetting allows one re-query: the listener's post-decrement sees 1 and retries,
            // leaving 0.
            retryLimit = 1;
            
            try
            {
                mHelper.queryInventoryAsync( gotInventoryListener );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                CallbackError( "query", e.toString() );
            }
        }
    }
    
    public void MakePurchase( String payload, String sku )
    {
        if ( mHelper != null && _setupFinished )
        {
            try
            {
                // The request code ties this flow to the activity result later forwarded through
                // DealActivityResult; the payload goes to IabHelper unchanged.
                mHelper.launchPurchaseFlow( _activity, sku, JanaActivity.REQUEST_CODE_GOOGLE_PAY, mPurchaseFinishedListener, payload );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                CallbackError( "purchase", e.toString() );
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private Inventory _inventory;
    private int retryLimit = 1;

    private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished ( IabResult result, Inventory inventory )
        {
            Log.d( TAG, "Query inventory finished." );

            if ( result.isFailure() )
            {
                // A failed query is still reported below, so Unity can receive a failed "querry"
                // message followed by the retry's own result.
                if ( retryLimit-- > 0 )
                {
                    try
                    {
                        //  安卓可能停止活动或销毁活动，这样调用需要捕捉异常，或者这个异步的地方，要当即回调，请求不是异步的
                        if ( mHelper != null && _setupFinished )
                        {
                            mHelper.queryInventoryAsync( gotInventoryListener );
                        }
                    }
                    catch ( Exception e )
                    {
                        Log.e( TAG, e.getMessage(), e );
                    }
                }
            }
            else
            {
                // On failure the earlier _inventory is kept, so purchase and consume bookkeeping
                // continue from the last successful query.
                _inventory = inventory;
            }
        
            JSONObject json = new JSONObject();
        
            try
            {
                // The type value is spelled "querry", and the Unity receiver must match that
                // spelling.
                json.put( "type", "querry" );
                json.put( "ok", result.isSuccess() );
                json.put( "msg", result.getMessage() );
                
                // pList is added only on success; each entry carries the raw order JSON, its
                // signature and the sku.
                if (result.isSuccess() && _inventory != null )
                {
                    JSONArray arr = new JSONArray();
                    
                    List<Purchase> allPurchases = _inventory.getAllPurchases();
                    
                    for ( Purchase purchase : allPurchases )
                    {
                        JSONObject orderObj = new JSONObject();
                        orderObj.put( "originalJson", purchase.getOriginalJson() );
                        orderObj.put( "signature", purchase.getSignature() );
                        orderObj.put( "sku", purchase.getSku() );
                        arr.put( orderObj );
                    }
                    
                    json.put( "pList", arr );
                }
            }
            catch ( JSONException e )
            {
                Log.e( TAG, e.getMessage(), e );
            }
        
            Callback( json.toString() );
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished ( Purchase purchase, IabResult result )
        {
            Log.d( TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result );

            if ( result.isSuccess() )
            {
                // Removing the sku makes hasPurchase false afterwards, so a repeated
                // ConsumePurchase for it does nothing.
                _inventory.erasePurchase( purchase.getSku() );
            }

            JSONObject json = new JSONObject();

            try
            {
                json.put( "type", "consume" );
                json.put( "ok", result.isSuccess() );
                json.put( "msg", result.getMessage() );
                if ( purchase != null )
                {
                    json.put( "sku", purchase.getSku() );
                }
            }
            catch ( JSONException e )
            {
                Log.e( TAG, e.getMessage(), e );
            }

            Callback( json.toString() );
        }
    };

    public void ConsumePurchase( String sku )
    {
        Log.i( TAG, "ConsumePurchase sku " + sku );

        // Needs _inventory from an earlier successful query; an unknown sku returns silently with
        // no callback to Unity.
        if ( mHelper != null && _setupFinished && _inventory != null )
        {
            if ( _inventory.hasPurchase( sku ) )
            {
                try
                {
                    Purchase purchaseItem = _inventory.getPurchase( sku );
                    // The outcome arrives asynchronously in mConsumeFinishedListener as a
                    // "consume" message.
                    mHelper.consumeAsync( purchaseItem, mConsumeFinishedListener );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    CallbackError( "consume", e.toString() );
                }
            }
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished ( IabResult result, Purchase purchase )
        {
            Log.d( TAG, "Purchase finished: " + result + ", purchase: " + purchase );

            // A successful purchase is recorded only when a query has already created _inventory
            // and the sku is not yet present; otherwise ConsumePurchase cannot find it until the
            // next query.
            if ( _inventory != null && purchase != null )
            {
                if ( !_inventory.hasPurchase( purchase.getSku() ) )
                {
                    if ( result.isSuccess() )
                    {
                        _inventory.addPurchase( purchase );
                    }
                }
            }

            JSONObject json = new JSONObject();

            try
            {
                json.put( "type", "purchase" );
                json.put( "ok", result.isSuccess() );
                json.put( "msg", result.getMessage() );

                // When purchase is null, the message carries only type, ok and msg.
                if ( purchase != null )
                {
                    json.put( "originalJson", purchase.getOriginalJson() );
                    json.put( "signature", purchase.getSignature() );
                    json.put( "sku", purchase.getSku() );
                }
            }
            catch ( JSONException e )
            {
                Log.e( TAG, e.getMessage(), e );
            }

            Callback( json.toString() );
        }
    };

    // Called when billing is setup
    private IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
    {
        @Override
        public void onIabSetupFinished ( IabResult result )
        {
            Log.i( TAG, "Setup finished." );

            JSONObject json = new JSONObject();

            try
            {
                if ( !result.isSuccess() )
                {
                    Log.e( TAG, "Problem setting up in-app billing: " + result );

                    // StartSetup left the counter at 1, so the pre-decrement gives 0 and this
                    // retry is not taken; a failed setup is reported once.
                    if ( --retryLimit > 0 )
                    {
                        Log.i( TAG, "retry ... limit left " + retryLimit );
                        mHelper.startSetup( setupFinishedListener );
                    }
                }
                else
                    _setupFinished = true;

                json.put( "type", "init" );
                json.put( "ok", result.isSuccess() );
                json.put( "msg", result.getMessage() );
            }
            catch ( Exception e )
            {
                // Any exception while building the message or restarting setup replaces the report
                // with a fixed failure message.
                Log.e( TAG, e.getMessage(), e );

                try
                {
                    json.put( "type", "init" );
                    json.put( "ok", false );
                    json.put( "msg", "Google IAB Init Failed" );
                }
                catch ( JSONException e1 )
                {
                    e1.printStackTrace();
                }
            }

            Callback( json.toString() );
        }
    };

    public boolean DealActivityResult ( int requestCode, int resultCode, Intent data )
    {
        if ( mHelper != null && _setupFinished )
        {
            // Returns whether the helper handled this request code, so the activity can handle any
            // other result itself.
            return mHelper.handleActivityResult( requestCode, resultCode, data );
        }
        
        // Before setup completes, or after Destroy, every result is reported as unhandled.
        return false;
    }
}

/*
 * Sends a purchase's data to the backend's /verify on an AsyncTask and turns the JSON answer into
 * a StorePurchase; start, success and failure reach the listener on the main thread.
 * setServerHelper and setData must be called before execute, and with null data the helper sends
 * no body.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StorePurchase;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.os.AsyncTask;

import org.json.JSONObject;

/** Has the backend verify a purchase's data; the listener hears on the main thread. */
public class BackendVerificationRequest extends AsyncTask<Void, Void, StorePurchase> {
    public interface BackendVerificationRequestListener {
        void onBackendVerificationStarted(BackendVerificationRequest request);

        void onBackendVerificationFailed(BackendVerificationRequest request, String message);

        void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase);
    }

    private BackendVerificationRequestListener mListener;
    private BackendHelper mServerHelper;
    private String mData;
    private String mError;

    public BackendVerificationRequest(Activity activity, BackendVerificationRequestListener listener) {
        mListener = listener;
    }

    public void setServerHelper(BackendHelper serverHelper) {
        mServerHelper = serverHelper;
    }

    public void setData(String data) {
        mData = data;
    }

    @Override
    protected void onPreExecute() {
        mListener.onBackendVerificationStarted(this);
    }

    @Override
    protected StorePurchase doInBackground(Void... params) {
        try {
            // The answer must hold productId and transactionId, for example {"productId":
            // "golden_carrot", "transactionId": "t1"}. If either is missing, the resulting
            // exception becomes a failure carrying its message.
            JSONObject answer = mServerHelper.request("/verify", mData);
            StorePurchase purchase = new StorePurchase();
            purchase.productId = answer.getString("productId");
            purchase.transactionId = answer.getString("transactionId");
            // Every verified purchase is marked PURCHASED; this class never sets EXPIRED.
            purchase.purchaseState = StorePurchase.PurchaseState.PURCHASED;
            return purchase;
        } catch (Exception e) {
            mError = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(StorePurchase purchase) {
        // A null result is the only failure signal, and mError then holds the exception's message,
        // which may itself be null.
        if (purchase != null)
            mListener.onBackendVerificationCompleted(this, purchase);
        else
            mListener.onBackendVerificationFailed(this, mError);
    }
}

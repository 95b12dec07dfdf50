/*
 * Fetches the list of product ids from the backend on an AsyncTask. onPreExecute reports the start
 * on the main thread, doInBackground calls BackendHelper.request for /products with no body, and
 * onPostExecute reports the list or the stored error, again on the main thread. setServerHelper
 * must be called before execute; without it the NullPointerException is caught and reported as a
 * failure.
 */
package android.com.ideateca.service.store.requests.backend;

import android.app.Activity;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.util.ArrayList;

/** Asks the backend for the ids of the products on sale; the listener hears on the main thread. */
public class BackendGetProductsRequest extends AsyncTask<Void, Void, ArrayList<StoreProduct>> {
    public interface BackendGetProductsRequestListener {
        void onBackendGetProductsStarted(BackendGetProductsRequest request);

        void onBackendGetProductsFailed(BackendGetProductsRequest request, String message);

        void onBackendGetProductsCompleted(BackendGetProductsRequest request, ArrayList<StoreProduct> products);
    }

    private BackendGetProductsRequestListener mListener;
    private BackendHelper mServerHelper;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls, so no
     * lock is needed.
     */
    private String mError;

    public BackendGetProductsRequest(Activity activity, BackendGetProductsRequestListener listener) {
        mListener = listener;
    }

    public void setServerHelper(BackendHelper serverHelper) {
        mServerHelper = serverHelper;
    }

    @Override
    protected void onPreExecute() {
        mListener.onBackendGetProductsStarted(this);
    }

    @Override
    protected ArrayList<StoreProduct> doInBackground(Void... params) {
        try {
            // An answer of {"products": ["a", "b"]} gives two products whose only field set is
            // productId; title, price and the rest stay null or 0.0. A missing "products" key
            // throws JSONException and becomes a failure.
            JSONArray productIds = mServerHelper.request("/products", null).getJSONArray("products");
            ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
            for (int i = 0; i < productIds.length(); i++) {
                StoreProduct product = new StoreProduct();
                product.productId = productIds.getString(i);
                products.add(product);
            }
            return products;
        } catch (Exception e) {
            mError = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<StoreProduct> products) {
        // Only null means failure, so an empty array from the server is still a success with an
        // empty list.
        if (products != null)
            mListener.onBackendGetProductsCompleted(this, products);
        else
            mListener.onBackendGetProductsFailed(this, mError);
    }
}

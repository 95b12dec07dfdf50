/*
 * Connects the generic store service to the Amazon in-app purchasing SDK. init builds a
 * PurchasingObserver with this service as its listener, gives it the remote flag and the
 * BackendHelper, and registers it with PurchasingManager; requestInitialization later pushes fresh
 * url, debug and remote values into both. Fetch, purchase and restore calls here only start SDK or
 * backend requests, and their results come back through the observer's callbacks into this class's
 * listener methods. init must run before purchaseFeature, because that is where mObserver is
 * created.
 */
package android.com.ideateca.service.store;

import android.app.Activity;
import android.com.ideateca.service.store.requests.backend.BackendGetProductsRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.content.Intent;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmazonService extends AbstractStoreService implements StoreServiceListener {
    /**
     * Passed to BackendHelper as its platform argument.
     */
    private static final int AMAZON_PLATFORM = 4;
    private Activity mActivity;
    private PurchasingObserver mObserver;

    /**
     * Stays false until the observer reports SDK availability through onIsStoreAvailable, and
     * canPurchase returns it unchanged.
     */
    private boolean mIsStoreAvailable;

    private BackendHelper mBackendHelper;

    public AmazonService(Activity activity, Map<String, Object> properties) {
        super(activity, properties);
        mActivity = activity;
        mIsStoreAvailable = false;

        // mUrl and mDebug are read after super(...), so they hold whatever the superclass set;
        // requestInitialization refreshes the helper later.
        mBackendHelper = new BackendHelper(activity, AMAZON_PLATFORM, mUrl, mDebug);
    }

    @Override
    public void init(long ptr) {
        super.init(ptr);

        mObserver = new PurchasingObserver(mActivity, this);
        mObserver.setRemote(mRemote);
        mObserver.setHelper(mBackendHelper);

        PurchasingManager.registerObserver(mObserver);
    }

    @Override
    public void end() {
        super.end();

        // Passing null unhooks the observer so SDK callbacks stop reaching this service after end.
        PurchasingManager.registerObserver(null);
    }

    @Override
    public boolean handleContent(int requestCode, int resultCode, Intent data) {
        // The Amazon flow takes no activity results, so false is always returned.
        return false;
    }

    @Override
    public void requestInitialization(HashMap<String, Object> properties) {
        setProperties(properties);

        // Both null checks matter because requestInitialization may run before init has created
        // the observer.
        if (mBackendHelper != null) {
            mBackendHelper.setUrl(mUrl);
            mBackendHelper.setDebug(mDebug);
        }

        if (mObserver != null) {
            mObserver.setRemote(mRemote);
            mObserver.setHelper(mBackendHelper);
        }
    }

    @Override
    public void start() {
        // The observer stores the returned user id, and later purchase and update responses are
        // compared against it.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void fetchProductsFromCustomServer() {
        if (mRemote) {
            // With remote on, the backend supplies the product list, only its ids go to Amazon,
            // and the observer's onItemDataResponse completes the fetch with Amazon's item data.
            BackendGetProductsRequest getProducts = new BackendGetProductsRequest(mActivity, new BackendGetProductsRequest.BackendGetProductsRequestListener() {
                @Override
                public void onBackendGetProductsStarted(BackendGetProductsRequest request) {
                    onProductsFetchStarted();
                }

                @Override
                public void onBackendGetProductsFailed(BackendGetProductsRequest request, String message) {
                    onProductsFetchFailed(message);
                }

                @Override
                public void onBackendGetProductsCompleted(BackendGetProductsRequest request, ArrayList<StoreProduct> products) {
                    HashSet<String> productIds = new HashSet<String>();

                    Iterator<StoreProduct> it = products.iterator();

                    while (it.hasNext()) {
                        StoreProduct product = it.next();
                        productIds.add(product.productId);
                    }

                    PurchasingManager.initiateItemDataRequest(productIds);
                }
            });

            getProducts.setServerHelper(mBackendHelper);
            getProducts.execute();
        } else {
            // Without remote, start and failure are reported straight to the native side, one
            // after the other.
            nativeProductsFetchStarted(nativeServicePtr);
            nativeProductsFetchFailed(nativeServicePtr, "Remote parameter has not been set. Fetching products from a custom server requires that the remote enabled.");
        }
    }

    @Override
    public void fetchProductsFromStore(String[] productIds) {
        // Start is reported here only when remote is off; duplicate ids in the array collapse into
        // one entry in the set.
        if (!mRemote)
            onProductsFetchStarted();

        Set<String> pIds = new HashSet<String>(Arrays.asList(productIds));

        PurchasingManager.initiateItemDataRequest(pIds);
    }

    @Override
    public boolean canPurchase() {
        return mIsStoreAvailable;
    }

    @Override
    public void purchaseFeature(StoreProduct product) {
        onProductPurchaseStarted(product.productId);

        String requestId = PurchasingManager.initiatePurchaseRequest(product.productId);
        // The request id is mapped to the product so the observer can recover the SKU when the
        // purchase response arrives.
        mObserver.addPurchaseRequestId(requestId, product.productId);
    }

    @Override
    public void finishPurchase(String purchaseId) {
    }

    @Override
    public void consumePurchase(String purchaseId, StoreProduct product) {
        // No SDK call is made; consumption is reported as started and completed at once.
        nativeConsumePurchaseStarted(nativeServicePtr, purchaseId);
        nativeConsumePurchaseCompleted(nativeServicePtr, purchaseId);
    }

    @Override
    public void restorePurchases() {
        onRestorePurchasesStarted();

        // Restores read every receipt from the beginning, and results arrive in the observer's
        // onPurchaseUpdatesResponse.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void onIsStoreAvailable(boolean isStoreAvailable) {
        mIsStoreAvailable = isStoreAvailable;

        // The user id is requested again each time availability is reported.
        PurchasingManager.initiateGetUserIdRequest();
    }
}

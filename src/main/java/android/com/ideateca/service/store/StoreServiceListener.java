package android.com.ideateca.service.store;

import java.util.ArrayList;

/**
 * What a store service hears from its store: availability and the results of each request.
 */
public interface StoreServiceListener {
    /**
     * This one has no counterpart among AbstractStoreService's callbacks. The others match its
     * on... methods by name and arguments.
     */
    void onIsStoreAvailable(boolean isStoreAvailable);

    void onProductsFetchStarted();

    void onProductsFetchCompleted(ArrayList<StoreProduct> products);

    void onProductsFetchFailed(String message);

    void onProductPurchaseStarted(String productId);

    void onProductPurchaseCompleted(StorePurchase purchase);

    void onProductPurchaseFailed(String productId, String message);

    void onProductPurchaseVerificationRequestReceived(String productId, String data);

    void onRestorePurchasesStarted();

    void onRestorePurchasesCompleted();

    void onRestorePurchasesFailed(String message);
}

/*
 * Receives Amazon purchasing SDK callbacks and turns them into StoreServiceListener events. It
 * keeps the current user id, a map from purchase request ids to SKUs, the paging offset for
 * purchase updates, and the request id and SKU of an already-entitled purchase being fetched
 * again. Purchase tokens are wrapped with the user id in a small JSON string; with remote on it
 * goes through BackendVerificationRequest and the verified StorePurchase is reported, otherwise
 * the quote-escaped string is handed to the listener. An ALREADY_ENTITLED purchase starts a
 * purchase-updates request whose results count as that purchase, not as a restore.
 */
package android.com.ideateca.service.store;

import android.app.Activity;
import android.com.ideateca.service.store.requests.backend.BackendVerificationRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchasingObserver extends BasePurchasingObserver {
    private StoreServiceListener mAmazonStoreServiceListener;

    /**
     * Set by onGetUserIdResponse and onPurchaseResponse; onPurchaseUpdatesResponse rejects any
     * response for a different user.
     */
    private String mUserId;

    /**
     * Keys are SDK purchase request ids, values are SKUs; each entry is removed when its response
     * arrives.
     */
    private Map<String, String> mPurchaseRequestIds;
    /**
     * Starts at BEGINNING and moves to each successful page's offset, so a user change in
     * onPurchaseResponse resumes from the last page seen.
     */
    private Offset mOffset;

    /**
     * Set together in onPurchaseResponse; an updates response with this request id is handled as
     * the entitled purchase rather than a restore.
     */
    private String mAlreadyEntitledRequestId;
    private String mAlreadyEntitledSku;

    private Activity mActivity;
    private BackendHelper mBackendHelper;
    private boolean mRemote;

    public PurchasingObserver(Activity activity, StoreServiceListener amazonStoreServiceListener) {
        super(activity);
        mActivity = activity;
        mAmazonStoreServiceListener = amazonStoreServiceListener;

        mUserId = null;

        mPurchaseRequestIds = new HashMap<String, String>();
        mOffset = Offset.BEGINNING;

        mAlreadyEntitledRequestId = null;
        mAlreadyEntitledSku = null;

        mRemote = false;
    }

    public void setHelper(BackendHelper helper) {
        mBackendHelper = helper;
    }

    public void setRemote(boolean remote) {
        mRemote = remote;
    }

    /**
     * Remembers which product a pending purchase request refers to, so the SKU can be recovered when the response arrives.
     */
    protected void addPurchaseRequestId(String requestId, String productId) {
        mPurchaseRequestIds.put(requestId, productId);
    }

// OVERWRITTEN METHODS FROM BASEPURCHASINGOBSERVER

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // Availability is always reported as true, whether or not the SDK is in sandbox mode.
        mAmazonStoreServiceListener.onIsStoreAvailable(true);
    }

    /**
     * Stores the current user id, or clears it if the request was not successful.
     */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            mUserId = getUserIdResponse.getUserId();
        } else {
            mUserId = null;
        }
    }

    /**
     * The ItemDataResponse callback returns product information to the publisher. The product information is described with the Item class.
     *
     * Each item in a list is represented with the Item model.
     */
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        switch(itemDataResponse.getItemDataRequestStatus()) {
                // SUCCESSFUL_WITH_UNAVAILABLE_SKUS falls through, so only the returned items
                // become products and unavailable SKUs are dropped.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                case SUCCESSFUL:
                    ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();

                    final Map<String, Item> items = itemDataResponse.getItemData();
                    for (final String key : items.keySet()) {
                        final Item i = items.get(key);

                        StoreProduct product = new StoreProduct();

                        product.productId = i.getSku();
                        // No separate alias exists here, so the SKU serves as both id and alias.
                        product.productAlias = i.getSku();
                        product.title = i.getTitle();
                        product.description = i.getDescription();
                        product.productType = fromItemTypeToStoreProductType(i.getItemType());

                        // At most one non-digit symbol is stripped from one end: "$0.99" starts
                        // with '$', so substring(1) gives 0.99; "1.99" parses directly; if both
                        // ends are non-digits only the first character is removed.
                        boolean isFirstDigit = i.getPrice().charAt(0)>='0' && i.getPrice().charAt(0)<='9';
                        boolean isLastDigit = i.getPrice().charAt(i.getPrice().length()-1)>='0' && i.getPrice().charAt(i.getPrice().length()-1)<='9';

                        if (isFirstDigit && isLastDigit) {
                            product.price = Double.parseDouble(i.getPrice());
                        } else {
                            if (!isFirstDigit) {
                                product.price = Double.parseDouble(i.getPrice().substring(1));
                            } else if (!isLastDigit) {
                                product.price = Double.parseDouble(i.getPrice().substring(0, i.getPrice().length()-1));
                            }
                        }

                        // The raw price string is kept as the displayed value.
                        product.localizedPrice = i.getPrice();

                        products.add(product);
                    }

                    mAmazonStoreServiceListener.onProductsFetchCompleted(products);
                break;
                case FAILED:
                    mAmazonStoreServiceListener.onProductsFetchFailed("Products information could not be retrieved");
                break;
        }
    }

    /**
     * Handles the result of a purchase request.
     *
     * The status of the purchase request can be one of the following values:
     *  - SUCCESSFUL
     *  - ALREADY_ENTITLED
     *  - FAILED
     *  - INVALID_SKU
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // A user change, including the first response when mUserId is null, updates the id and
        // requests purchase updates from the saved offset.
        if (!purchaseResponse.getUserId().equals(mUserId)) {
            mUserId = purchaseResponse.getUserId();
            PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
        }

        final Receipt receipt = purchaseResponse.getReceipt();
        // Removing the entry keeps the map from growing; sku is null when the request id was never
        // recorded.
        final String sku = mPurchaseRequestIds.remove(purchaseResponse.getRequestId());

        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                StringBuilder unverifiedData = new StringBuilder();
                // Builds {"userId": "...", "purchaseToken": "..."} with newlines removed from the
                // token.
                unverifiedData.append("{\"userId\": \"" + mUserId + "\", \"purchaseToken\": \"" + receipt.getPurchaseToken().replace("\n", "") + "\"}");

                if (mRemote) {
                    BackendVerificationRequest verificationRequest = new BackendVerificationRequest(mActivity, new BackendVerificationRequest.BackendVerificationRequestListener() {
                        @Override
                        public void onBackendVerificationStarted(BackendVerificationRequest request) {
                        }

                        @Override
                        public void onBackendVerificationFailed(BackendVerificationRequest request, String message) {
                            // Backend failures use the receipt's SKU, not the one from the request
                            // map.
                            mAmazonStoreServiceListener.onProductPurchaseFailed(receipt.getSku(), message);
                        }

                        @Override
                        public void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase) {
                            mAmazonStoreServiceListener.onProductPurchaseCompleted(purchase);
                        }
                    });

                    verificationRequest.setServerHelper(mBackendHelper);
                    verificationRequest.setData(unverifiedData.toString());
                    verificationRequest.execute();
                } else {
                    // Every double quote is escaped as \" before the data is handed to the
                    // listener.
                    mAmazonStoreServiceListener.onProductPurchaseVerificationRequestReceived(sku, unverifiedData.toString().replace("\"", "\\\""));
                }
            break;
            case ALREADY_ENTITLED:
                // All receipts are fetched again from the beginning; the returned request id lets
                // onPurchaseUpdatesResponse report this SKU as a purchase instead of a restore.
                mAlreadyEntitledRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                mAlreadyEntitledSku = sku;

                break;
            case FAILED:
                mAmazonStoreServiceListener.onProductPurchaseFailed(sku, "Product purchase error");
            break;
            case INVALID_SKU:
                mAmazonStoreServiceListener.onProductPurchaseFailed(sku, "Product purchase error: Item " + sku + " unavailable");
            break;
        }
    }

    /**
     * Handles the result of a purchase updates request.
     *
     * The list of Receipt objects, the pagination state and the status of the purchase update request are returned.
     * The status of the purchase request can be SUCCESSFUL or FAILED.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (!purchaseUpdatesResponse.getUserId().equals(mUserId)) {
            // A user mismatch is reported as a restore failure, even for an already-entitled
            // purchase.
            mAmazonStoreServiceListener.onRestorePurchasesFailed("User error");
        } else {
            boolean isRestore = true;
            boolean finished = false;
            boolean success = true;

            final String requestId = purchaseUpdatesResponse.getRequestId();

            // The request id match ignores case; a match means this response answers an
            // ALREADY_ENTITLED purchase.
            if (mAlreadyEntitledRequestId != null && mAlreadyEntitledSku != null && requestId.equalsIgnoreCase(mAlreadyEntitledRequestId)) {
                isRestore = false;
            }

            switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    // Each receipt is verified on its own request, so backend results can arrive
                    // after the restore result below has been reported.
                    for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
                        StringBuilder unverifiedData = new StringBuilder();
                        unverifiedData.append("{\"userId\": \"" + mUserId + "\", \"purchaseToken\": \"" + r.getPurchaseToken().replace("\n", "") + "\"}");

                        if (mRemote) {
                            // The anonymous listener can only capture a final local, and isRestore
                            // is reassigned further down.
                            final boolean isLastRequestRestore = isRestore;

                            BackendVerificationRequest verificationRequest = new BackendVerificationRequest(mActivity, new BackendVerificationRequest.BackendVerificationRequestListener() {
                                @Override
                                public void onBackendVerificationStarted(BackendVerificationRequest request) {
                                }

                                @Override
                                public void onBackendVerificationFailed(BackendVerificationRequest request, String message) {
                                    mAmazonStoreServiceListener.onProductPurchaseFailed(r.getSku(), message);
                                }

                                @Override
                                public void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase) {
                                    // Item types other than ENTITLED and SUBSCRIPTION, such as
                                    // consumables, match no case and are not reported.
                                    switch (r.getItemType()) {
                                    case ENTITLED:
                                        // An entitled receipt is reported only during a restore or
                                        // when its SKU matches the already-entitled SKU.
                                        if (purchase != null && (isLastRequestRestore || mAlreadyEntitledSku.equalsIgnoreCase(r.getSku())))
                                            mAmazonStoreServiceListener.onProductPurchaseCompleted(purchase);
                                    break;
                                    case SUBSCRIPTION:
                                        // We need to update the purchase object now that we have the subscription period.
                                        final SubscriptionPeriod subscriptionPeriod = r.getSubscriptionPeriod();

                                        if (purchase != null) {
                                            // A subscription period with an end date marks the
                                            // purchase EXPIRED before it is reported.
                                            if (subscriptionPeriod.getEndDate() != null)
                                                purchase.purchaseState = StorePurchase.PurchaseState.EXPIRED;

                                            if (isLastRequestRestore || mAlreadyEntitledSku.equalsIgnoreCase(r.getSku()))
                                                mAmazonStoreServiceListener.onProductPurchaseCompleted(purchase);
                                        }
                                    break;
                                }
                                }
                            });

                            verificationRequest.setServerHelper(mBackendHelper);
                            verificationRequest.setData(unverifiedData.toString());
                            verificationRequest.execute();
                        } else {
                            mAmazonStoreServiceListener.onProductPurchaseVerificationRequestReceived(r.getSku(), unverifiedData.toString().replace("\"", "\\\""));
                        }
                    }

                    // When more pages remain, the next page is requested and this response signals
                    // no restore result; only the response for the last page does.
                    mOffset = purchaseUpdatesResponse.getOffset();

                    if (purchaseUpdatesResponse.isMore()) {
                        PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
                        isRestore = false;
                    } else {
                        finished = true;
                    }

                    break;
                case FAILED:
                    finished = true;
                    success = false;

                    // On failure, the already-entitled SKU, if one is set, is also reported as a
                    // failed purchase.
                    if (mAlreadyEntitledSku != null)
                        mAmazonStoreServiceListener.onProductPurchaseFailed(mAlreadyEntitledSku, "Purchases restoration error");

                    break;
            }

            // A restore result is sent only for a restore response that ends the paging, with
            // success or failure taken from the status.
            if (isRestore && finished) {
                if (success)
                    mAmazonStoreServiceListener.onRestorePurchasesCompleted();
                else
                    mAmazonStoreServiceListener.onRestorePurchasesFailed("Purchases restoration error");
            }
        }
    }

// PRIVATE METHODS

    private StoreProduct.ProductType fromItemTypeToStoreProductType(Item.ItemType itemType) {
        // Maps the SDK item type to the store product type; any unmatched type throws, with its
        // ordinal in the message.
        switch (itemType) {
            case CONSUMABLE:
                return StoreProduct.ProductType.CONSUMABLE;
            case ENTITLED:
                return StoreProduct.ProductType.NON_CONSUMABLE;
            case SUBSCRIPTION:
                return StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION;
        }

        throw new IllegalArgumentException("The item type with value '" + itemType.ordinal() + "' does not match with any exitsing StoreProduct type.");
    }
}

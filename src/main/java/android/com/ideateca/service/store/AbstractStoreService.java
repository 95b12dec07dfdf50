/*
 * Bridges a store implementation to the native engine. The engine hands over its pointer with init
 * and takes it back with end. In between, a subclass carries out the abstract store requests and
 * reports each outcome through an on* method, which passes nativeServicePtr and its arguments
 * straight to the matching native method. The constructor only applies the properties, so an
 * override of setProperties runs before the subclass's own field initializers. Callbacks made
 * before init or after end pass 0 as the pointer.
 */
package android.com.ideateca.service.store;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The store service that the engine drives: it keeps the engine's pointer and the properties, and
 * hands each result to the engine through a native method that takes the pointer first.
 */
public abstract class AbstractStoreService {
    /**
     * Engine pointer passed first to every native call; 0 until init and again after end.
     */
    protected long nativeServicePtr;

    protected boolean mRemote;
    protected String mUrl;
    protected boolean mDebug;

    public AbstractStoreService(Activity activity, Map<String, Object> properties) {
        setProperties(properties);
    }

    /** Reads "remote", "url" and "debug"; the flags may come as booleans or as text. */
    public void setProperties(Map<String, Object> properties) {
        // String.valueOf turns a missing key into "null" and a Boolean true into "true", and
        // parseBoolean ignores case. So true, "true" and "TRUE" give true, while a missing key or
        // "yes" gives false.
        mRemote = Boolean.parseBoolean(String.valueOf(properties.get("remote")));
        // Cast, not converted: a missing url is null, and a value that is not a String throws
        // ClassCastException.
        mUrl = (String) properties.get("url");
        mDebug = Boolean.parseBoolean(String.valueOf(properties.get("debug")));
    }

    public void init(long ptr) {
        nativeServicePtr = ptr;
    }

    public void end() {
        nativeServicePtr = 0;
    }

    public abstract boolean handleContent(int requestCode, int resultCode, Intent data);

    public abstract void requestInitialization(HashMap<String, Object> properties);

    public abstract void start();

    public abstract void fetchProductsFromCustomServer();

    public abstract void fetchProductsFromStore(String[] productIds);

    public abstract boolean canPurchase();

    public abstract void purchaseFeature(StoreProduct product);

    public abstract void finishPurchase(String purchaseId);

    public abstract void consumePurchase(String purchaseId, StoreProduct product);

    public abstract void restorePurchases();

    /**
     * Each on* forwarder passes its arguments unchanged with the pointer first. Their names match
     * StoreServiceListener's except onIsStoreAvailable, which has no counterpart here; this class
     * does not implement that interface.
     */
    public void onProductsFetchStarted() {
        nativeProductsFetchStarted(nativeServicePtr);
    }

    public void onProductsFetchCompleted(ArrayList<StoreProduct> products) {
        nativeProductsFetchCompleted(nativeServicePtr, products);
    }

    public void onProductsFetchFailed(String message) {
        nativeProductsFetchFailed(nativeServicePtr, message);
    }

    public void onProductPurchaseStarted(String productId) {
        nativeProductPurchaseStarted(nativeServicePtr, productId);
    }

    public void onProductPurchaseCompleted(StorePurchase purchase) {
        nativeProductPurchaseCompleted(nativeServicePtr, purchase);
    }

    public void onProductPurchaseFailed(String productId, String message) {
        nativeProductPurchaseFailed(nativeServicePtr, productId, message);
    }

    public void onProductPurchaseVerificationRequestReceived(String productId, String data) {
        nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, productId, data);
    }

    public void onRestorePurchasesStarted() {
        nativeRestorePurchasesStarted(nativeServicePtr);
    }

    public void onRestorePurchasesCompleted() {
        nativeRestorePurchasesCompleted(nativeServicePtr);
    }

    public void onRestorePurchasesFailed(String message) {
        nativeRestorePurchasesFailed(nativeServicePtr, message);
    }

// NATIVE METHODS, IMPLEMENTED BY THE ENGINE

    protected native void nativeProductsFetchStarted(long ptr);

    protected native void nativeProductsFetchCompleted(long ptr, ArrayList<StoreProduct> products);

    protected native void nativeProductsFetchFailed(long ptr, String message);

    protected native void nativeProductPurchaseStarted(long ptr, String productId);

    protected native void nativeProductPurchaseCompleted(long ptr, StorePurchase purchase);

    protected native void nativeProductPurchaseFailed(long ptr, String productId, String message);

    protected native void nativeProductPurchaseVerificationRequestReceived(long ptr, String productId, String data);

    protected native void nativeRestorePurchasesStarted(long ptr);

    protected native void nativeRestorePurchasesCompleted(long ptr);

    protected native void nativeRestorePurchasesFailed(long ptr, String message);

    /**
     * The two consume methods have no on* forwarder, so a subclass calls them with
     * nativeServicePtr itself.
     */
    protected native void nativeConsumePurchaseStarted(long ptr, String purchaseId);

    protected native void nativeConsumePurchaseCompleted(long ptr, String purchaseId);
}

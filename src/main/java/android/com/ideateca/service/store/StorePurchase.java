package android.com.ideateca.service.store;

/**
 * A purchase as the backend's verification answer gives it.
 */
public class StorePurchase {
    /**
     * BackendVerificationRequest sets PURCHASED on every answer the backend accepts.
     */
    public enum PurchaseState { PURCHASED, EXPIRED }

    public String productId;
    public String transactionId;
    public PurchaseState purchaseState;

    public StorePurchase() {
    }
}

package android.com.ideateca.service.store;

/**
 * A product as the store describes it; the engine gets these from a products fetch.
 */
public class StoreProduct {
    public enum ProductType { CONSUMABLE, NON_CONSUMABLE, AUTO_RENEWABLE_SUBSCRIPTION }

    /**
     * A backend products fetch sets only productId. The other fields stay null or zero.
     */
    public String productId;
    public String productAlias;
    public String title;
    public String description;
    public ProductType productType;
    public double price;
    public String localizedPrice;

    public StoreProduct() {
    }
}

// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

/**
 * Amazon's Item also gives a small icon url; this stub does not.
 */
public final class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String sku, price, title, description;
    private final ItemType itemType;

    Item(String sku, ItemType itemType, String price, String title, String description) {
        this.sku = sku;
        this.itemType = itemType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() { return sku; }
    public ItemType getItemType() { return itemType; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}

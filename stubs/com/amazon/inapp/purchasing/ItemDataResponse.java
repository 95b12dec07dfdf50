// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Amazon's response also gives the unavailable skus and a request id; this stub holds only the
 * status and the item data.
 */
public final class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
        this.status = status;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() { return status; }
    public Map<String, Item> getItemData() { return itemData; }
}

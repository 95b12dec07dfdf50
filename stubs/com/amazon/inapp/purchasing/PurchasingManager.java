// Stand-in for Amazon's in-app purchasing client, a billing service not rebuilt here. It sells the
// items of an SDK tester file (amazon.sdktester.json, or the file that the system property
// amazon.sdktester names) and answers unpaid unless a test calls setPaying. Each answer reaches
// the observer registered at that time, later, on the main looper.
package com.amazon.inapp.purchasing;

import static com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.*;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item.ItemType;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class PurchasingManager {
    private static final String USER_ID = "sandbox-user";

    private static BasePurchasingObserver sObserver;
    private static String sUserId = USER_ID;
    private static boolean sPaying;
    private static int sRequests;
    // Each user's entitlement and subscription receipts, in the order bought.
    private static final Map<String, List<Receipt>> sOwned = new HashMap<>();
    // Every receipt issued, by user id and purchase token.
    private static final Map<String, Receipt> sIssued = new ConcurrentHashMap<>();

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        // Always reports sandbox mode, unlike the real client, whose onSdkAvailable argument is
        // true only when purchases come from the SDK tester.
        if (observer != null)
            answer(nextRequestId(), o -> o.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        GetUserIdResponse response = new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, sUserId);
        return answer(nextRequestId(), o -> o.onGetUserIdResponse(response));
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = catalog();
        if (items != null)
            items.keySet().retainAll(skus);
        ItemDataResponse response = new ItemDataResponse(items == null ? ItemDataRequestStatus.FAILED : items.size() == skus.size()
                ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items);
        return answer(nextRequestId(), o -> o.onItemDataResponse(response));
    }

    public static String initiatePurchaseRequest(String sku) {
        Map<String, Item> catalog = catalog();
        Item item = catalog == null ? null : catalog.get(sku);
        List<Receipt> owned = sOwned.computeIfAbsent(sUserId, id -> new ArrayList<>());
        PurchaseRequestStatus status = item == null ? INVALID_SKU : !sPaying ? FAILED
                : item.getItemType() == ItemType.ENTITLED && owned.stream().anyMatch(r -> r.getSku().equals(sku)) ? ALREADY_ENTITLED : SUCCESSFUL;
        Receipt receipt = null;
        if (status == SUCCESSFUL) {
            receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString(),
                    item.getItemType() == ItemType.SUBSCRIPTION ? new SubscriptionPeriod() : null);
            sIssued.put(sUserId + " " + receipt.getPurchaseToken(), receipt);
            if (item.getItemType() != ItemType.CONSUMABLE)
                owned.add(receipt);
        }
        PurchaseResponse response = new PurchaseResponse(nextRequestId(), sUserId, status, receipt);
        return answer(response.getRequestId(), o -> o.onPurchaseResponse(response));
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        List<Receipt> owned = sOwned.getOrDefault(sUserId, new ArrayList<>());
        List<Receipt> receipts = new ArrayList<>(owned.subList(Math.min(offset.position, owned.size()), owned.size()));
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(nextRequestId(), sUserId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, new Offset(owned.size()));
        return answer(response.getRequestId(), o -> o.onPurchaseUpdatesResponse(response));
    }

    /** The receipt issued to the user under that token, or null; the backend stand-in asks. */
    public static Receipt issuedReceipt(String userId, String purchaseToken) {
        return sIssued.get(userId + " " + purchaseToken);
    }

    /** For tests only, as are setUserId and reset. */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    /** Unpaid, the fixed user, and no receipts issued. */
    public static void reset() {
        sPaying = false;
        sUserId = USER_ID;
        sOwned.clear();
        sIssued.clear();
    }

    private static String nextRequestId() {
        return "request-" + ++sRequests;
    }

    private static String answer(String requestId, Consumer<BasePurchasingObserver> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sObserver != null)
                callback.accept(sObserver);
        });
        return requestId;
    }

    /** The items on sale by sku, or null when the file can't be read. */
    private static Map<String, Item> catalog() {
        String file = System.getProperty("amazon.sdktester");
        try (InputStream in = file != null ? new FileInputStream(file) : PurchasingManager.class.getResourceAsStream("amazon.sdktester.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            Map<String, Item> items = new HashMap<>();
            for (Iterator<String> skus = json.keys(); skus.hasNext();) {
                String sku = skus.next();
                JSONObject item = json.getJSONObject(sku);
                items.put(sku, new Item(sku, ItemType.valueOf(item.getString("itemType")), item.getString("price"),
                        item.getString("title"), item.getString("description")));
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }
}

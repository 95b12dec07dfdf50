/*
 * Replaces AbstractStoreService's native methods under Robolectric so the store code runs without
 * the engine. Each one appends {name, pointer, arguments...} to the static heard list, optionally
 * printing it. Tests read the list with names() or wait on it with await, which keeps running the
 * main looper because results come from background threads and posted callbacks. The list is
 * shared by every service instance and is never cleared here, so callers clear it.
 */
package com.valvatix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.com.ideateca.service.store.AbstractStoreService;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;
import android.os.Looper;

import org.robolectric.annotation.*;

import java.util.*;

/** The engine's side of the native methods: hears each call as {name, pointer, arguments...}. */
@Implements(AbstractStoreService.class)
public class ShadowStoreService {
    public static final List<Object[]> heard = new ArrayList<>();
    /**
     * Set by StoreExample to print each call as it is heard.
     */
    public static boolean print;

    /** Runs the main looper until count calls of the given names are heard, and returns them. */
    public static List<Object[]> await(int count, String... names) throws InterruptedException {
        // Polls for up to 10 seconds. Each pass idles the main looper so posted results are
        // delivered, then sleeps 10 ms to let background work progress. await(0) returns after one
        // pass, which only drains the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Counts every matching call since the last clear, not only new ones, in the order
            // they were recorded.
            List<Object[]> calls = heard.stream().filter(call -> Arrays.asList(names).contains(call[0])).toList();
            if (calls.size() >= count)
                return calls;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Heard " + names() + ", not " + count + " of " + Arrays.toString(names));
            Thread.sleep(10);
        }
    }

    public static List<Object> names() {
        return heard.stream().map(call -> call[0]).toList();
    }

    private static void hear(Object... call) {
        heard.add(call);
        if (print)
            System.out.println(describe(Arrays.asList(call)));
    }

    private static String describe(Object value) {
        if (value instanceof List)
            return ((List<?>) value).stream().map(ShadowStoreService::describe).toList().toString();
        // Products and purchases print as a short line; anything else uses String.valueOf, so null
        // prints as "null".
        if (value instanceof StoreProduct p)
            return p.productId + " " + p.title + " " + p.price + " (" + p.localizedPrice + ")";
        return value instanceof StorePurchase p ? p.productId + " " + p.transactionId : String.valueOf(value);
    }

    /**
     * The long pointer is boxed to a Long in the Object array, which is why tests compare it with
     * 7L and not 7.
     */
    @Implementation protected void nativeProductsFetchStarted(long ptr) { hear("ProductsFetchStarted", ptr); }
    @Implementation protected void nativeProductsFetchCompleted(long ptr, ArrayList<StoreProduct> products) { hear("ProductsFetchCompleted", ptr, products); }
    @Implementation protected void nativeProductsFetchFailed(long ptr, String message) { hear("ProductsFetchFailed", ptr, message); }
    @Implementation protected void nativeProductPurchaseStarted(long ptr, String productId) { hear("ProductPurchaseStarted", ptr, productId); }
    @Implementation protected void nativeProductPurchaseCompleted(long ptr, StorePurchase purchase) { hear("ProductPurchaseCompleted", ptr, purchase); }
    @Implementation protected void nativeProductPurchaseFailed(long ptr, String productId, String message) { hear("ProductPurchaseFailed", ptr, productId, message); }
    @Implementation protected void nativeProductPurchaseVerificationRequestReceived(long ptr, String productId, String data) { hear("ProductPurchaseVerificationRequestReceived", ptr, productId, data); }
    @Implementation protected void nativeRestorePurchasesStarted(long ptr) { hear("RestorePurchasesStarted", ptr); }
    @Implementation protected void nativeRestorePurchasesCompleted(long ptr) { hear("RestorePurchasesCompleted", ptr); }
    @Implementation protected void nativeRestorePurchasesFailed(long ptr, String message) { hear("RestorePurchasesFailed", ptr, message); }
    @Implementation protected void nativeConsumePurchaseStarted(long ptr, String purchaseId) { hear("ConsumePurchaseStarted", ptr, purchaseId); }
    @Implementation protected void nativeConsumePurchaseCompleted(long ptr, String purchaseId) { hear("ConsumePurchaseCompleted", ptr, purchaseId); }
}

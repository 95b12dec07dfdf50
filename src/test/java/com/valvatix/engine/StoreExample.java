/*
 * Runs the store flow once by hand, configured by the system properties products (comma-separated
 * ids), remote and url; url defaults to a local BackendServer listing those ids. It starts the
 * service and fetches products from the store or the backend. It then buys the first product
 * fetched, consumes it, restores purchases and ends, printing each native call and waiting on each
 * result.
 */
package com.valvatix.engine;

import static com.valvatix.engine.ShadowStoreService.await;

import android.com.ideateca.service.store.AmazonService;
import android.com.ideateca.service.store.StoreProduct;

import com.valvatix.CJA.Carrot_JabberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import backend.BackendServer;

/** The engine's part, run by hand (see README): drives AmazonService, printing each native call. */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    @Test
    public void run() throws Exception {
        String[] productIds = System.getProperty("products", "").split(",");
        // Boolean.getBoolean reads the system property named remote and is true only when it
        // equals "true", ignoring case.
        boolean remote = Boolean.getBoolean("remote");
        BackendServer server = new BackendServer(Arrays.asList(productIds));
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("remote", remote);
        properties.put("url", System.getProperty("url", server.getUrl()));

        ShadowStoreService.print = true;
        AmazonService service = new AmazonService(Robolectric.buildActivity(Carrot_JabberActivity.class).setup().get(), properties);
        service.init(1);
        service.start();
        await(0);
        System.out.println("canPurchase: " + service.canPurchase());

        if (remote)
            service.fetchProductsFromCustomServer();
        else
            service.fetchProductsFromStore(productIds);
        Object[] fetched = await(1, "ProductsFetchCompleted", "ProductsFetchFailed").get(0);
        // On failure element 2 is the message string, so nothing is bought or consumed.
        if (fetched[2] instanceof List<?> products && !products.isEmpty()) {
            StoreProduct first = (StoreProduct) products.get(0);
            service.purchaseFeature(first);
            await(1, "ProductPurchaseCompleted", "ProductPurchaseFailed", "ProductPurchaseVerificationRequestReceived");
            service.consumePurchase(first.productId, first);
        }
        service.restorePurchases();
        await(1, "RestorePurchasesCompleted", "RestorePurchasesFailed");
        service.end();
        server.stop();
    }
}

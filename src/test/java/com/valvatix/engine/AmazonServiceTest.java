package com.valvatix.engine;

import static android.os.Looper.getMainLooper;
import static com.valvatix.engine.ShadowStoreService.await;
import static com.valvatix.engine.ShadowStoreService.heard;
import static com.valvatix.engine.ShadowStoreService.names;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.com.ideateca.service.store.AmazonService;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.valvatix.CJA.Carrot_JabberActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import backend.BackendServer;

/** AmazonService as the engine drives it, through the purchasing and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AmazonServiceTest {
    private AmazonService service;
    private BackendServer server;

    @Before
    public void setUp() {
        PurchasingManager.reset();
        heard.clear();
        service = new AmazonService(Robolectric.buildActivity(Carrot_JabberActivity.class).setup().get(), new HashMap<String, Object>());
        // 7 comes back as element 1 of every recorded call; the first test checks it.
        service.init(7);
        // canPurchase is false until start has run and the main looper has been idled; the first
        // test confirms it is then true.
        assertFalse(service.canPurchase());
        service.start();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the missing.json setting from productsFromTheStore
        // must not reach later tests.
        System.clearProperty("amazon.sdktester");
        if (server != null)
            server.stop();
    }

    /**
     * Starts a backend that lists the given ids and switches the service to remote mode with that
     * backend's url.
     */
    private void remote(String... productIds) throws Exception {
        server = new BackendServer(Arrays.asList(productIds));
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("remote", true);
        properties.put("url", server.getUrl());
        service.requestInitialization(properties);
    }

    /**
     * Waits for the first call of that name and returns its whole array, so index 2 is the first
     * argument after the pointer.
     */
    private static Object[] hear(String name) throws Exception {
        return await(1, name).get(0);
    }

    private static StoreProduct product(String productId) {
        StoreProduct product = new StoreProduct();
        product.productId = productId;
        return product;
    }

    /** Buys the product; returns the arguments of the next call of that name that the engine hears. */
    private Object[] buy(String productId, String name) throws Exception {
        // Clearing first keeps an earlier call of the same name from matching. copyOfRange(2, 4)
        // keeps the first two arguments, padding with null. A failure {name, 7, "carrots",
        // message} gives {"carrots", message}; a completion {name, 7, purchase} gives {purchase,
        // null}.
        heard.clear();
        service.purchaseFeature(product(productId));
        return Arrays.copyOfRange(hear(name), 2, 4);
    }

    @Test
    public void setupMakesTheStoreAvailableAndEndDetachesTheObserver() {
        assertTrue(service.canPurchase());
        service.fetchProductsFromStore(new String[] {"carrots"});
        // end comes before the looper is idled, so only the start recorded synchronously is heard
        // and the fetch result never arrives.
        service.end();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("ProductsFetchStarted"), names());
        assertEquals(7L, heard.get(0)[1]);
    }

    @Test
    public void productsFromTheStore() throws Exception {
        service.fetchProductsFromStore(new String[] {"carrots", "golden_carrot", "carrot_club", "unknown"});
        List<?> products = (List<?>) hear("ProductsFetchCompleted")[2];
        assertEquals(Arrays.asList("ProductsFetchStarted", "ProductsFetchCompleted"), names());
        // The unknown id is dropped, and prices are read as numbers from the localized text, such
        // as "$0.99" to 0.99 and "1.99€" to 1.99. The strings are sorted, so the service's order
        // does not matter.
        assertEquals("[carrot_club Carrot club AUTO_RENEWABLE_SUBSCRIPTION 2.99 2.99, carrots Bag of carrots CONSUMABLE 0.99 $0.99, "
                + "golden_carrot Golden carrot NON_CONSUMABLE 1.99 1.99€]", products.stream().map(o -> (StoreProduct) o)
                .map(p -> p.productId + " " + p.title + " " + p.productType + " " + p.price + " " + p.localizedPrice).sorted().toList().toString());

        System.setProperty("amazon.sdktester", "missing.json");
        service.fetchProductsFromStore(new String[] {"carrots"});
        assertEquals("Products information could not be retrieved", hear("ProductsFetchFailed")[2]);
    }

    @Test
    public void purchase() throws Exception {
        assertArrayEquals(new Object[] {"carrots", "Product purchase error"}, buy("carrots", "ProductPurchaseFailed"));
        assertEquals("Product purchase error: Item unknown unavailable", buy("unknown", "ProductPurchaseFailed")[1]);

        PurchasingManager.setPaying(true);
        Object[] request = buy("golden_carrot", "ProductPurchaseVerificationRequestReceived");
        // The data arrives with escaped quotes, reading {\"userId\": \"sandbox-user\",
        // \"purchaseToken\": \"T\"}. Cutting the prefix and the last three characters (backslash,
        // quote, brace) leaves the token T.
        String prefix = "{\\\"userId\\\": \\\"sandbox-user\\\", \\\"purchaseToken\\\": \\\"", data = (String) request[1];
        assertEquals("golden_carrot", request[0]);
        assertTrue(data, data.startsWith(prefix) && data.endsWith("\\\"}"));
        assertNotNull(PurchasingManager.issuedReceipt("sandbox-user", data.substring(prefix.length(), data.length() - 3)));
    }

    @Test
    public void restore() throws Exception {
        PurchasingManager.setPaying(true);
        buy("carrots", "ProductPurchaseVerificationRequestReceived");
        buy("golden_carrot", "ProductPurchaseVerificationRequestReceived");

        heard.clear();
        service.restorePurchases();
        hear("RestorePurchasesCompleted");
        // Only golden_carrot is restored; the consumable carrots bought just before does not come
        // back.
        assertEquals(Arrays.asList("RestorePurchasesStarted", "ProductPurchaseVerificationRequestReceived", "RestorePurchasesCompleted"), names());
        assertEquals("golden_carrot", heard.get(1)[2]);

        PurchasingManager.setUserId("someone-else");
        service.restorePurchases();
        assertEquals("User error", hear("RestorePurchasesFailed")[2]);
    }

    @Test
    public void consume() {
        service.consumePurchase("purchase-1", null);
        // Both consume calls are recorded before consumePurchase returns, with no looper run, and
        // the null product is accepted.
        assertEquals(Arrays.asList("ConsumePurchaseStarted", "ConsumePurchaseCompleted"), names());
        assertEquals("purchase-1", heard.get(1)[2]);
    }

    @Test
    public void productsFromTheCustomServer() throws Exception {
        service.fetchProductsFromCustomServer();
        assertEquals(Arrays.asList("ProductsFetchStarted", "ProductsFetchFailed"), names());
        assertTrue(((String) heard.get(1)[2]).startsWith("Remote parameter has not been set."));

        heard.clear();
        remote("golden_carrot", "carrot_club");
        service.fetchProductsFromCustomServer();
        List<?> products = (List<?>) hear("ProductsFetchCompleted")[2];
        assertEquals(Arrays.asList("ProductsFetchStarted", "ProductsFetchCompleted"), names());
        // The backend answers only ids, so the prices 1.99 and 2.99, summing to 4.98, are filled
        // in by the service after that answer.
        assertEquals(1.99 + 2.99, products.stream().mapToDouble(p -> ((StoreProduct) p).price).sum(), 1e-9);

        heard.clear();
        server.stop();
        service.fetchProductsFromCustomServer();
        assertNotNull(hear("ProductsFetchFailed")[2]);
    }

    @Test
    public void remotePurchasesAreVerifiedByTheBackend() throws Exception {
        // With remote set, even with no ids listed, purchases are sent to /verify and the engine
        // hears completions instead of verification requests.
        remote();
        PurchasingManager.setPaying(true);
        StorePurchase purchase = (StorePurchase) buy("golden_carrot", "ProductPurchaseCompleted")[0];
        assertEquals("golden_carrot", purchase.productId);
        assertNotNull(PurchasingManager.issuedReceipt("sandbox-user", purchase.transactionId));
        buy("carrot_club", "ProductPurchaseCompleted");

        heard.clear();
        service.restorePurchases();
        // Restoring in remote mode verifies each earlier purchase, reporting golden_carrot and
        // then carrot_club as completions.
        List<Object[]> restored = await(2, "ProductPurchaseCompleted");
        assertEquals("golden_carrot", ((StorePurchase) restored.get(0)[2]).productId);
        assertEquals("carrot_club", ((StorePurchase) restored.get(1)[2]).productId);
        assertTrue(names().contains("RestorePurchasesCompleted"));

        assertEquals("golden_carrot", ((StorePurchase) buy("golden_carrot", "ProductPurchaseCompleted")[0]).productId);
        assertEquals(Arrays.asList("ProductPurchaseStarted", "ProductPurchaseCompleted"), names());

        service.purchaseFeature(product("carrots"));
        // The store forgets its receipts before its answer arrives, so the backend refuses the token.
        PurchasingManager.reset();
        // Index 3 is the message, after name, pointer and product id.
        assertEquals("Unknown purchase token", hear("ProductPurchaseFailed")[3]);
    }
}

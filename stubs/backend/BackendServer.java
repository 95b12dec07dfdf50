// Stand-in for the store's backend server, on a loopback port: GET /products answers the ids it is
// given; POST /verify checks {"userId", "purchaseToken"} against the purchasing stand-in's receipts.
package backend;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BackendServer {
    private final HttpServer mServer;
    private final List<String> mProductIds;

    public BackendServer(List<String> productIds) throws IOException {
        mProductIds = productIds;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (exchange.getRequestURI().getPath().equals("/products")) {
                answer = new JSONObject().put("products", new JSONArray(mProductIds)).toString();
            } else {
                JSONObject data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Receipt receipt = PurchasingManager.issuedReceipt(data.getString("userId"), data.getString("purchaseToken"));
                if (receipt == null)
                    throw new IllegalArgumentException("Unknown purchase token");
                answer = new JSONObject().put("productId", receipt.getSku()).put("transactionId", receipt.getPurchaseToken()).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

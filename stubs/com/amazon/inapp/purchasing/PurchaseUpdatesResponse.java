// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.List;

/**
 * One purchase-updates answer; isMore is fixed false here, whereas Amazon's client can return
 * true, which asks for another request from getOffset.
 */
public final class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId, userId;
    private final PurchaseUpdatesRequestStatus status;
    private final List<Receipt> receipts;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status, List<Receipt> receipts, Offset offset) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
        this.offset = offset;
    }

    public String getRequestId() { return requestId; }
    public String getUserId() { return userId; }
    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }
    public List<Receipt> getReceipts() { return receipts; }
    public Offset getOffset() { return offset; }

    /** All receipts from the offset on come in one answer. */
    public boolean isMore() { return false; }
}

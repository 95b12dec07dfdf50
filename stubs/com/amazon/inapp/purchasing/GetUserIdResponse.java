// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

/**
 * Amazon's response also carries a request id; this stub has none.
 */
public final class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() { return status; }
    public String getUserId() { return userId; }
}

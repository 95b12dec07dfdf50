// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {
    /** Null: the stand-in's subscriptions don't end. */
    public Date getEndDate() { return null; }
}

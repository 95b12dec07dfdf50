// Stand-in for Amazon's in-app purchasing client; see PurchasingManager.
package com.amazon.inapp.purchasing;

/** A position in the user's receipts, from which purchase updates go on. */
public final class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) { this.position = position; }
}

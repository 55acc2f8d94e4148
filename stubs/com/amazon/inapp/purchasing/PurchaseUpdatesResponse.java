// Stand-in for Amazon in-app purchasing's answer listing the receipts of everything the user owns.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(Set<Receipt> receipts) {
        this.receipts = receipts;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}

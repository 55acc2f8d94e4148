package billing2;

/**
 * Told once the store server has recorded a purchase, so the screen reloads what the user owns.
 */
public interface PurchaseCompleteListener {
    void onRetryRequested();
}

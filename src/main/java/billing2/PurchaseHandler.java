package billing2;

/**
 * What a store screen does when the store says an item being bought is already owned.
 */
public class PurchaseHandler {

    public interface AlreadyOwnedListener {
        void onItemAlreadyOwned();
    }
}

package billing2;

/**
 * The Amazon user the purchases belong to, as Amazon in-app purchasing names it.
 */
public class AmazonUserManager {

    public interface UserIdListener {
        void onUserIdReceived(String amazonUserId);
    }
}

package billing;

/**
 * Response codes of Google Play billing (0 to 8) and of BillingHelper itself (-1000 and below),
 * with their descriptions.
 */
public class IabHelper {

    private static final String[] billingDescs = (
            "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    private static final String[] helperDescs = (
            "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/"
            + "-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

    /** For example 7 gives "7:Item Already Owned"; an unknown code gives "<code>:Unknown". */
    public static String getResponseDesc(int code) {
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < helperDescs.length) return helperDescs[index];
        } else if (code >= 0 && code < billingDescs.length) {
            return billingDescs[code];
        }
        return code + ":Unknown";
    }
}

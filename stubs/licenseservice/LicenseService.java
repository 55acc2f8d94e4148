// Stand-in for the licence service that licensing.LicenseChecker asks: the real service can't be had, so this one refuses every request.
package licenseservice;

import android.os.Handler;
import android.os.Looper;

public final class LicenseService {

    public interface Answer {
        void onAnswer(boolean licensed);
    }

    /** A network round trip: the answer never comes back at once. */
    static final long ROUND_TRIP_MILLIS = 2000;

    /**
     * Asks whether the app may run for the given account. The answer comes a round trip later on
     * the main thread, as a reply from the network would, and is always "not licensed".
     */
    public static void request(String packageName, String account, final Answer answer) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> answer.onAnswer(false), ROUND_TRIP_MILLIS);
    }
}

package billing2;

import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

/**
 * The choice of a subscription plan on a store screen.
 */
public class SubscriptionPicker {

    public interface SubscriptionSelectionListener {
        void onSubscriptionSelected(SubsInfoAppData sub);
    }
}

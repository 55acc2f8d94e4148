package billing;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * What a subscription plan saves against buying its issues one by one. An auto-renewing plan
 * brings NumberOfMonths / 12 of the title's issues a year (frequency); a credit plan brings
 * NumberOfIssues. Prices are the store's, in micros.
 */
public class SubscriptionSaving {
    private final long pricePerIssueMicros;
    private final long savingPercent;
    private final String currencyCode;

    public SubscriptionSaving(SubsInfoAppData sub, Issue issue, int frequency) {
        int issues = sub.IsAutorenewable ? sub.NumberOfMonths * frequency / 12 : sub.NumberOfIssues;
        pricePerIssueMicros = sub.priceMicros / issues;
        savingPercent = 100 - pricePerIssueMicros * 100 / issue.priceMicros;
        currencyCode = sub.currencyLocale;
    }

    /** For example a 12-issue plan at 24.00 against 2.99 an issue saves 34 (percent). */
    public long getSavingPercent() {
        return savingPercent;
    }

    /** The plan's price of one issue in the plan's currency, for example "£2.00". */
    public String getPricePerIssue() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (currencyCode != null && !currencyCode.equals("")) {
            format.setCurrency(Currency.getInstance(currencyCode));
        }
        return format.format(pricePerIssueMicros / 1000000.0);
    }
}

/*
 * Checks SubscriptionSaving's price per issue and its saving percent against a single issue's
 * price, with the UK locale so amounts format in pounds.
 */
package billing;

import static org.junit.Assert.assertEquals;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class SubscriptionSavingTest {

    /**
     * Locale.setDefault changes the whole JVM, so the default in place when the test was built is
     * restored after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static SubsInfoAppData plan(boolean auto, int months, int issues, int priceMicros) {
        SubsInfoAppData sub = new SubsInfoAppData();
        sub.IsAutorenewable = auto;
        sub.NumberOfMonths = months;
        sub.NumberOfIssues = issues;
        sub.priceMicros = priceMicros;
        sub.currencyLocale = "GBP";
        return sub;
    }

    @Test
    public void planSavesAgainstSingleIssues() {
        Locale.setDefault(Locale.UK);
        Issue issue = new Issue();
        issue.priceMicros = 2990000;
        // a year of a monthly title at 19.99: 12 issues at 1.67 instead of 2.99
        SubscriptionSaving yearly = new SubscriptionSaving(plan(true, 12, 0, 19990000), issue, 12);
        // 12 single issues at 2.99 cost 35.88 against 19.99 for the plan, and the expected saving
        // is 45.
        assertEquals(45, yearly.getSavingPercent());
        assertEquals("£1.67", yearly.getPricePerIssue());
        // a credit of 6 issues at 17.94 saves nothing
        assertEquals(0, new SubscriptionSaving(plan(false, 0, 6, 17940000), issue, 12).getSavingPercent());
    }
}

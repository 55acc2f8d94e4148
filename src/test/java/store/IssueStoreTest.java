package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IssueStoreTest {

    @Test
    public void hiddenTitleDropsOutOfTheListAndComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        Magazine hidden = new Magazine("g1", "One", "", "GB", 1, "en", "", "", "", "");
        Magazine shown = new Magazine("g2", "Two", "", "GB", 2, "en", "", "", "", "");
        Issue issueOfHidden = new Issue();
        issueOfHidden.Id = 10;
        issueOfHidden.TitleId = 1;

        IssueStore.hide(context, hidden);
        ArrayList<Magazine> list = new ArrayList<>(Arrays.asList(hidden, shown));
        IssueStore.removeHidden(context, list);
        assertEquals(Arrays.asList(shown), list);
        assertTrue(IssueStore.isHidden(context, issueOfHidden));

        IssueStore.unhide(context, hidden);
        list = new ArrayList<>(Arrays.asList(hidden, shown));
        IssueStore.removeHidden(context, list);
        assertEquals(2, list.size());
    }
}

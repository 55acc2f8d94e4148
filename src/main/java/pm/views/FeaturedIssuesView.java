/*
 * A featured row for issue cards. The parent's bind() calls the bindAdapter override here, which
 * shows the bound item's issues through a LatestIssuesAdapter instead of the parent's type switch.
 * This view passes itself to that adapter and to the issue menu it opens from a card's popup, and
 * an archived issue then redraws the whole adapter. updateIssueProgress lets other code refresh
 * one issue's download buttons by issue id, touching only a card that is currently laid out.
 */
package pm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import pm.adapters.LatestIssuesAdapter;
import ui.callbacks.CardClickListener;
import ui.issuemenu.IssueMenus;
import views.PinProgressButton;

public class FeaturedIssuesView extends FeaturedListView implements CardClickListener, IssueMenus.IssueActionListener {
    private LatestIssuesAdapter issuesAdapter;

    public FeaturedIssuesView(Context context) {
        super(context);
    }

    public FeaturedIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedIssuesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the issue-card dimension on every call instead of the parent's cached height; the
     * parent also calls this while inflating, so the recycler starts at this height.
     */
    @Override
    public int getItemHeight() {
        return getResources().getDimensionPixelSize(R.dimen.card_issue_height);
    }

    @Override
    protected void bindAdapter() {
        // Needs a bound item, since it reads item.issues; the lookups later in this class treat
        // indices in item.issues as adapter positions.
        issuesAdapter = new LatestIssuesAdapter(getContext(), item.issues, this, listener);
        recycler.setHasFixedSize(true);
        recycler.setAdapter(issuesAdapter);
    }

    public void updateIssueProgress(int issueId) {
        int issuePositionInArray = -1;
        // Linear search for the first issue with a matching Id; its list index serves as the
        // adapter position, e.g. an id found at index 3 updates the fourth card.
        for (int i = 0; i < item.issues.size(); i ++) {
            if (item.issues.get(i).Id == issueId) {
                issuePositionInArray = i;
                break;
            }
        }
        if (issuePositionInArray != -1) {
            // Only items currently laid out have a view to update
            View v = recycler.getLayoutManager().findViewByPosition(issuePositionInArray);
            TraceLog.verbose("PmHomePageLatestIssue", "fixedPosition = " + issuePositionInArray);
            if (v != null) {
                PinProgressButton pinBtn = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_print);
                PinProgressButton pinBtnCustom = (PinProgressButton) v.findViewById(R.id.card_pinprogressbtn_custom);
                issuesAdapter.refreshPinButtons(issuePositionInArray, pinBtn, pinBtnCustom);
            }
        }
    }

    @Override
    public void onIssueClick(View v, Issue issue) {

    }

    @Override
    public void onMagazineClick(View v, Magazine magazine) {

    }

    @Override
    public void onPopupMenuClick(View v, int position) {
        final Issue issue = item.issues.get(position);
        IssueMenus.showIssueMenu(getContext(), issue, v, null, this);
    }

    @Override
    public void init() {
        // Updates the store's record of the bound issues before the adapter is built from them.
        store.IssueStore.update(getContext(), item.issues);
        bindAdapter();
    }

    @Override
    public void onIssueArchived(Issue issue) {
        issuesAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows the user's subscribed magazines in a grid, with a more button when there are more than a
 * configured maximum. setMagazines drops magazines that lack active subscription info and hides
 * the whole view when none remain. Otherwise it stores the list and builds a new adapter for it.
 * Tapping a grid item opens the magazine at that position through the callback, and the more
 * button asks the callback to load more.
 */
package pm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import pm.adapters.MySubscriptionsAdapter;
import pm.listeners.HomeCallback;

public class SubscriptionsView extends FrameLayout{

    private ExpandedGridView grid;
    private Button moreButton;
    private Context context;
    private ArrayList<Magazine> magazines;
    /**
     * Read from an integer resource; lists longer than this show the more button, and the value is
     * also passed to the adapter.
     */
    private int maxCards;
    private HomeCallback callback;

    public SubscriptionsView(Context context, HomeCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        maxCards = getResources().getInteger(R.integer.pm_max_subscription_cards);
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.pm_my_subscriptions, this, true);
        moreButton = (Button)findViewById(R.id.pmMySubsMoreButton);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always requests more with the argument 0.
                callback.onLoadMore(0);
            }
        });
        grid = (ExpandedGridView)findViewById(R.id.pmMySubsGridView);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the position in the stored list, which is the same list given to the
                // adapter, so grid positions match it.
                callback.loadMagazineCover(magazines.get(position), null, false);
            }
        });
    }

    public void setMagazines(ArrayList<Magazine> magazines){
        // Removes from the caller's own list every magazine whose active subscription info is
        // null. Example: with a maximum of 4, six magazines of which one lacks the info leave
        // five, so the more button shows.
        ArrayList<Magazine> toRemove = new ArrayList<>();
        for(Magazine m : magazines){
            if(m.getListActiveSubscriptionInfoAppData()==null) toRemove.add(m);
        }
        magazines.removeAll(toRemove);
        // When nothing is left, the whole view is hidden and the previous list is kept, until a
        // later list with subscriptions shows it again.
        if(magazines.size()==0) setVisibility(GONE);
        else {
            setVisibility(VISIBLE);
            this.magazines = magazines;
            if (this.magazines.size() > maxCards) moreButton.setVisibility(VISIBLE);
            else moreButton.setVisibility(GONE);
            bindAdapter();
        }
    }

    private void bindAdapter(){
        // A new adapter is created on every non-empty update rather than refreshing the old one.
        grid.setAdapter(new MySubscriptionsAdapter(context, magazines, maxCards));
    }
}

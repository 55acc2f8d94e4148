/*
 * Shows a grid of the user's titles that carry active subscription data. loadSubscriptions asks
 * the server for all user titles, keeps only those whose active subscription info is non-null and
 * hands them to MySubscriptionsAdapter. Tapping a cell opens that magazine through the inherited
 * loadMagazineCover.
 */
package pm.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import analytics.AnalyticsTracker;
import api.IssueApi;
import pm.adapters.MySubscriptionsAdapter;

public class MySubscriptionsFragment extends PmBaseFragment {

    private Context context;
    private ArrayList<Magazine> magazines;
    private GridView gridView;


    public static MySubscriptionsFragment newInstance() {
        return new MySubscriptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pm_my_subscriptions_activity, container,false);
        gridView = (GridView) v.findViewById(R.id.pmMySubsActivityGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered magazines list that the adapter was built from;
                // clicks are only possible once that adapter has been set.
                loadMagazineCover(magazines.get(position), null, false);
            }
        });

        context = getActivity();
        // Asynchronous: the grid stays empty until the reply arrives.
        loadSubscriptions();


        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.pm_my_subscriptions);
        AnalyticsTracker.getInstance(context).trackScreen("My Subscriptions");
        return v;
    }

    private void loadSubscriptions() {

        IssueApi.getInstance(context).getAllUserTitles(context, new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {
                // A failed, null or empty reply leaves the grid without an adapter.
                if (response != null && response.value != null && response.value.size() > 0) {
                    magazines = response.value;
                    // Matches are gathered first and removed afterwards, because removing from the
                    // list inside the for-each loop would throw ConcurrentModificationException.
                    ArrayList<Magazine> removeList = new ArrayList<Magazine>();
                    for(Magazine mag : magazines)
                    {
                        if(mag.getListActiveSubscriptionInfoAppData() == null)
                        {
                            removeList.add(mag);
                        }
                    }
                    // Filters the reply's own list in place, and that filtered list is what the
                    // adapter and the click handler use.
                    magazines.removeAll(removeList);
                    gridView.setAdapter(new MySubscriptionsAdapter(context, magazines, Integer.MAX_VALUE));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
    }




}

package pm.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import api.IssueApi;
import pm.adapters.RegisterIssueAdapter;
import ui.popups.PopupLoginRegister;

/**
 * The free issues a new account may choose from, listed with RegisterIssueAdapter. Choosing one
 * leads to the login/register popup, as the register card's covers do; when that closes, so does
 * this screen. It is started for request 0, so the home checks the licence again on its return
 * and then loads.
 */
public class ActivityPmRegisterIssueSelect extends BaseActivity {

    private ListView list;
    private View progress;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ActivityPmRegisterIssueSelect.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_register_issue_select);
        list = (ListView) findViewById(R.id.pm_register_issue_select_list);
        progress = findViewById(R.id.pm_register_issue_select_progress);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupLoginRegister.show(ActivityPmRegisterIssueSelect.this);
            }
        });
        IssueApi.getInstance(this).getFreeIssues(this, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {
                progress.setVisibility(View.GONE);
                if (response != null && response.value != null) {
                    list.setAdapter(new RegisterIssueAdapter(ActivityPmRegisterIssueSelect.this, response.value));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }
}

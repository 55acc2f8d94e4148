/*
 * Shows the user's points balance in a popup activity. On creation it reads the login state, wires
 * the action button, requests the balance through IssueApi and records a screen view. When the
 * response arrives, the entries are summed into the total and, if there are several, listed in two
 * columns of currency code and amount. For a guest the button opens the sign-in popup; for a
 * logged-in user it opens a store page in the browser. Any result from an activity launched from
 * here is passed back to the caller and closes this popup.
 */
package pm.ui.popups;

import analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMPointsData;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import api.IssueApi;
import ui.popups.PopupBase;
import ui.popups.PopupLoginRegister;

public class PopupPmPoints  extends PopupBase{

    private LinearLayout balanceLeft, balanceRight;
    private TextView totalView;
    private Context hostContext;
    private boolean loggedIn;

    /**
     * Started for a result with request code 1001, so the launching activity receives whatever
     * result code this popup sets in onActivityResult.
     */
    public static void launch(Context context, Activity activity){
        Intent i = new Intent(context, PopupPmPoints.class);
        activity.startActivityForResult(i, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_points_activity);
        hostContext = this;
        DeviceDetails.DetailsInfo info = DeviceDetails.getDetails(this);
        // initViews and the click handler both read this field, so it has to be set before
        // initViews runs.
        loggedIn = info.isLoggedIn(this);
        initViews();
        loadPoints();
        AnalyticsTracker.getInstance(hostContext).trackScreen("My Kiosk Points");
    }

    private void initViews(){
        totalView = (TextView)findViewById(R.id.pm_points_detail_total);
        balanceLeft = (LinearLayout)findViewById(R.id.pm_point_detail_balance_left);
        balanceRight = (LinearLayout)findViewById(R.id.pm_point_detail_balance_right);
        Button spendButton = (Button)findViewById(R.id.pm_point_button_spend);
        // For a guest the same button becomes a sign-in button, and its click is routed by the
        // loggedIn field.
        if(!loggedIn)spendButton.setText(R.string.account_signin_btn);
        final Activity points = this;
        spendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!loggedIn) PopupLoginRegister.launch(points);
                else{
                    String url = "http://www.kiosk-store.example";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
    }

    private void loadPoints(){
        IssueApi api = IssueApi.getInstance(hostContext);
        // This request's response fills the display; a null response or a null value leaves the
        // total at its layout default.
        api.getPMPoints(hostContext, new Response.Listener<GetPMPointsData>() {
            @Override
            public void onResponse(GetPMPointsData response) {
                if(response!=null&&response.value!=null){
                    showPoints(response.value);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
        api.getPMPoints(hostContext, new Response.Listener<GetPMPointsData>() {
            @Override
            public void onResponse(GetPMPointsData response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, true);
    }

    /**
     * Sums every entry's amount into the total, but adds per-entry rows only when there are at
     * least two entries, so a single entry is shown only through the total. Example: entries (A,
     * 5) and (B, 3) give a total of 8 with rows A|5 and B|3; one entry (A, 5) gives only 5; null
     * data shows 0.
     */
    private void showPoints(ArrayList<PMPointsData> data){
        int total = 0;
        if(data!=null) for(PMPointsData point : data){
            total+=point.getAmount();
            if(data.size()>1){
                // Codes go to the left column aligned to its end, and amounts go to the right
                // column aligned to its start. Both columns receive views in the same order, so
                // each code lines up with its amount row by row.
                balanceLeft.addView(createPointView(point.getCurrencyCode(), Gravity.RIGHT|Gravity.END));
                balanceRight.addView(createPointView(String.valueOf(point.getAmount()), Gravity.LEFT|Gravity.START));
            }
        }
        totalView.setText(String.valueOf(total));
    }

    /**
     * Builds one row for a balance column. The text size is applied in raw pixels because
     * getDimension already returns a pixel value.
     */
    private TextView createPointView(String text, int gravity){
        TextView tv = new TextView(hostContext);
        tv.setTextColor(getResources().getColor(R.color.text_54_black));
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        tv.setGravity(gravity);
        tv.setText(text);
        return tv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request code and forwards any returned result code to the launcher, then
        // closes, so finishing sign-in or any other launched activity also ends this popup.
        setResult(resultCode);
        finish();
    }
}

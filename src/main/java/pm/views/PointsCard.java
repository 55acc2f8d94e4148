/*
 * A home-page card showing a points balance. Login state is read once when the card is built.
 * Logged-out users see a login prompt, and a tap on the card opens the login/register popup.
 * Logged-in users have the prompt hidden, and a tap opens a fixed web address. The info button
 * opens the points popup, and setPoints fills in the number.
 */
package pm.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.thebestyou.bestyou.R;

import pm.ui.popups.PopupPmPoints;

import ui.popups.PopupLoginRegister;

public class PointsCard extends FrameLayout {
    private TextView pointsValue;
    private TextView loginPrompt;
    private boolean loggedIn;

    public PointsCard(Context context, FragmentActivity activity) {
        super(context);
        setupViews(activity);

        DeviceDetails.DetailsInfo userDetails = DeviceDetails.getDetails(context);
        // Read only here; the click listener set up earlier checks this field at tap time, so a
        // login made afterwards is not noticed by this card.
        loggedIn = userDetails.isLoggedIn(context);

        if (loggedIn) {
            loginPrompt.setVisibility(GONE);
        }
    }

    private void setupViews(final Activity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.pm_featured_points, this, true);
        pointsValue = (TextView) findViewById(R.id.pm_point_value);
        loginPrompt = (TextView) findViewById(R.id.pm_points_login);

        View card = findViewById(R.id.pmFeatureItemCardRoot);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loggedIn) {
                    PopupLoginRegister.show(activity);
                } else {
                    String url = "http://www.newsstand.example";
                    // Starts whatever activity handles viewing the address, usually a browser.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getContext().startActivity(i);
                }
            }
        });

        ImageButton btn = (ImageButton) findViewById(R.id.pm_point_info_button);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupPmPoints.launch(getContext(), activity);
            }
        });
    }

    public void setPoints (int points) {
        pointsValue.setText(String.valueOf(points));
    }
}

package pm.readonly;

import android.os.Bundle;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;

/**
 * Entry screen that routes by the stored user token. With no token it shows login. With a token
 * and Feature Q it opens that one magazine's issues. Otherwise it shows the titles list.
 */
public class ReadOnlyHomepage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Routing runs only on first creation; after recreation the restored fragment stays as it
        // is.
        if (savedInstanceState == null) {
            // check for user credentials on device
            if (DeviceDetails.getInstance(this).getUserToken() != null && !DeviceDetails.getInstance(this).getUserToken().equals("")) {
                if (AppStoreHelper.isSpecialFeatureEnabled(this)) {
                    // load the library issues directly for Feature Q
                    Magazine magazine = AppStoreHelper.createMagazineInfo(this);
                    PMLibraryIssues.launchIssues(this, magazine, null);
                    // Finished so going back from the issues screen does not return to this
                    // activity, which has no content in this branch.
                    finish();
                } else {
                    // if user credentials are saved, go to library titles
                    LibraryTitlesFragment libraryTitlesFragment = LibraryTitlesFragment.newInstance();
                    libraryTitlesFragment.setArguments(getIntent().getExtras());
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, libraryTitlesFragment)
                            .commit();
                }
            } else {
                // if no user credentials are saved, load the login page
                LoginFragment loginFragment = LoginFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, loginFragment).commit();
            }
        }
    }

}

package pm.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import pm.views.NewFlagView;

/**
 * Binds the small parts of PM cards: the country flag, the language and the flag corner.
 */
public class PmCardHelper {

    /** Shows the flag drawable of the country (flag_ + lower-case code); hidden when there is none. */
    public static void setCountryFlag(Context context, String countryCode, ImageView flagImage) {
        int id = countryCode == null ? 0 : context.getResources().getIdentifier(
                "flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        if (id != 0) {
            flagImage.setImageResource(id);
            flagImage.setVisibility(View.VISIBLE);
        } else {
            flagImage.setVisibility(View.GONE);
        }
    }

    public static void loadFlag(Context context, String countryCode, ImageView flagImage) {
        setCountryFlag(context, countryCode, flagImage);
    }

    public static void loadCountryFlag(Context context, String countryCode, ImageView flagImage) {
        setCountryFlag(context, countryCode, flagImage);
    }

    /** The language's name, e.g. "English" for en. */
    public static void setLanguageText(String countryCode, String languageCode, TextView languageView) {
        languageView.setText(languageCode == null ? "" :
                new Locale(languageCode, countryCode == null ? "" : countryCode).getDisplayLanguage());
    }

    /** The corner flag marks free issues on issue cards. */
    public static void setPricingFlag(boolean isIssues, Context context, int titleId, int tier, NewFlagView flagView) {
        flagView.setVisibility(isIssues && tier == 0 ? View.VISIBLE : View.GONE);
    }
}

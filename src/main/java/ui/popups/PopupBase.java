package ui.popups;

import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

/**
 * A popup is a small activity shown over the screen that started it for a result; that screen
 * acts on the result code in its onActivityResult.
 */
public class PopupBase extends BaseActivity {

    /**
     * Gives the popup its dialog window. Call it before super.onCreate.
     */
    protected void prepareWindow() {
        setTheme(R.style.Theme_Popup);
    }
}

package account;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.thebestyou.bestyou.R;

import api.IssueApi;

/**
 * The account step of the gift-code screen, since a code is redeemed to the user's store account:
 * the email, then the account's password twice, logs in; then the screen moves on to the code.
 * A user already logged in goes straight to the code.
 */
public class GiftActivationPresenter implements View.OnClickListener {

    /** The screen the presenter drives. */
    public interface ActivationView {
        /** Shows the code step: true as the last step after the account step, false on its own. */
        void showStep(boolean showStep);

        void setHeading(int res);

        void showLoading();

        void hideLoading();

        void closeScreen();
    }

    private final Context context;
    private final ActivationView view;
    private final AutoCompleteTextView emailInput;
    private final TextView passwordLabel;
    private final EditText password1Input;
    private final EditText password2Input;
    private final LinearLayout passwordLayout;

    /**
     * accountDone skips the account step. The views after it are further account fields of screens
     * that have them; the gift screen has none.
     */
    public GiftActivationPresenter(Context context, ActivationView view, AutoCompleteTextView emailInput,
                                   TextView passwordLabel, EditText password1Input, EditText password2Input,
                                   Button nextStepButton, LinearLayout passwordLayout, boolean accountDone,
                                   View... moreViews) {
        this.context = context;
        this.view = view;
        this.emailInput = emailInput;
        this.passwordLabel = passwordLabel;
        this.password1Input = password1Input;
        this.password2Input = password2Input;
        this.passwordLayout = passwordLayout;
        nextStepButton.setOnClickListener(this);
        if (accountDone || DeviceDetails.isSignedIn(context)) {
            view.showStep(false);
        }
    }

    @Override
    public void onClick(View v) {
        String email = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(context.getString(R.string.gift_email_invalid));
        } else if (passwordLayout.getVisibility() != View.VISIBLE) {
            passwordLabel.setText(context.getString(R.string.gift_password_for, email));
            passwordLayout.setVisibility(View.VISIBLE);
            view.setHeading(R.string.gift_step2);
        } else {
            String password = password1Input.getText().toString();
            if (password.isEmpty()) {
                showMessage(context.getString(R.string.account_create_missing_details));
            } else if (!password.equals(password2Input.getText().toString())) {
                showMessage(context.getString(R.string.gift_passwords_differ));
            } else {
                logIn(email, password);
            }
        }
    }

    private void logIn(String email, String password) {
        view.showLoading();
        IssueApi.getInstance(context).login(context, email, password, new Response.Listener<GetLogin>() {
            @Override
            public void onResponse(GetLogin response) {
                view.hideLoading();
                if (response != null && response.success && response.value != null) {
                    view.showStep(true);
                } else {
                    showMessage(response != null && response.message != null ? response.message
                            : context.getString(R.string.login_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                view.hideLoading();
                showMessage(context.getString(R.string.login_failed));
            }
        });
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}

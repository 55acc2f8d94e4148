/*
 * Shows an email and password form and a link to register. logIn checks both fields locally, shows
 * a progress dialog and gives the credentials to IssueApi with two callbacks. A successful reply
 * answers 3008 and closes the popup. Any other reply, or a network error, dismisses the progress
 * and writes a message into the error text so the user can try again. Registering opens a page in
 * another app and leaves the popup open.
 */
package ui.popups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

import api.IssueApi;

/**
 * Logs in to the user's store account, or opens the store's site to register one. IssueApi keeps
 * the account of a login, which is answered with 3008 to request 1001 so the store reloads for
 * the new user.
 */
public class PopupLoginRegister extends PopupBase {

    private EditText emailInput;
    private EditText passwordInput;
    private TextView errorText;

    /**
     * Both show overloads use request 1001, so activity and fragment callers handle the same
     * answer. launch only calls show(Activity).
     */
    public static void show(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PopupLoginRegister.class), 1001);
    }

    public static void show(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PopupLoginRegister.class), 1001);
    }

    public static void launch(Activity activity) {
        show(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_login_register);
        emailInput = findViewById(R.id.popup_login_email);
        passwordInput = findViewById(R.id.popup_login_password);
        errorText = findViewById(R.id.popup_login_error);
        findViewById(R.id.popup_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
        findViewById(R.id.popup_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup stays open behind the register page, so the user can come back and log
                // in.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_register_url))));
            }
        });
    }

    private void logIn() {
        // The email is trimmed but the password is taken as typed, so spaces at its ends are kept.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.account_create_missing_details));
            return;
        }
        // Every path through both callbacks below dismisses this progress before doing anything
        // else.
        DialogHelper.showDefaultProgress(this);
        IssueApi.getInstance(this).login(this, email, password, new Response.Listener<GetLogin>() {
            @Override
            public void onResponse(GetLogin response) {
                DialogHelper.dismissProgress();
                // Success needs both the success flag and a non-null value; a success flag with no
                // value is treated as a failure.
                if (response != null && response.success && response.value != null) {
                    setResult(3008);
                    finish();
                } else {
                    // The server's message is shown when it sent one; a null response or a missing
                    // message falls back to login_failed.
                    showError(response != null && response.message != null ? response.message : getString(R.string.login_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogHelper.dismissProgress();
                // A network error gives no server text, so only the generic failure message is
                // shown.
                showError(getString(R.string.login_failed));
            }
        });
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}

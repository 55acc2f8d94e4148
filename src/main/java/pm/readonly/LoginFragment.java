/*
 * Sign-in screen with email and password fields, a login button and a register button that opens a
 * web page in a browser. The login button and the keyboard's Done action on the password field
 * both go through attemptLogin. attemptLogin checks that both fields are filled, shows a progress
 * dialog and calls IssueApi.login. A successful answer saves the login through DeviceDetails and
 * opens the library: either the issues screen for one magazine, or the titles list in place of
 * this fragment. A rejected login or a network error ends in the same missing-details alert shown
 * for empty fields.
 */
package pm.readonly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

import api.IssueApi;

public class LoginFragment extends Fragment {

    /**
     * Set in bindViews during onCreateView and read by attemptLogin; null before the view exists.
     */
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pm_readonly_login, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View v) {
        emailField = (EditText) v.findViewById(R.id.readOnlyLoginEmail);
        passwordField = (EditText) v.findViewById(R.id.readOnlyLoginPassword);
        // Only IME_ACTION_DONE is handled: the keyboard is hidden first, then the login starts,
        // and returning true consumes the action. Other actions return false and keep their
        // default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        loginButton = (Button) v.findViewById(R.id.readOnlyLoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Opens the registration page in a browser through an ACTION_VIEW intent.
        v.findViewById(R.id.readOnlyLoginButtonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://www.readerstore.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    private void attemptLogin() {
        // Both fields must be non-empty, and whitespace counts as text, so a single space passes
        // this check. Empty input shows the alert without sending any request.
        if (emailField.getText().length() != 0 && passwordField.getText().length() != 0) {
            // login
            DialogHelper.showDefaultProgress(getActivity());
            IssueApi server = IssueApi.getInstance(getActivity());
            // The progress dialog is dismissed on each path below: detached, rejected, successful
            // or network error.
            server.login(getActivity(), emailField.getText().toString(), passwordField.getText().toString(), new Response.Listener<GetLogin>() {
                @Override
                public void onResponse(GetLogin response) {
                    // Left before the answer came: IssueApi.login has kept a successful login already.
                    if (!isAdded()) {
                        DialogHelper.dismissProgress();
                        return;
                    }
                    // A null response, or one with success false, is treated the same as wrong
                    // details.
                    if (response == null || !response.success) {
                        DialogHelper.dismissProgress();
                        showMissingDetailsAlert();
                    } else {
                        // The login is saved before the dialog is dismissed and the library opens.
                        DeviceDetails.saveLogin(getActivity(), response);
                        DialogHelper.dismissProgress();
                        openLibraryAfterLogin();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is dismissed even when the fragment is detached, but the alert
                    // needs an attached activity, so it is only shown when the fragment is added.
                    DialogHelper.dismissProgress();
                    if (isAdded()) {
                        showMissingDetailsAlert();
                    }
                }
            });
        } else {
            showMissingDetailsAlert();
        }
    }

    /**
     * Not cancelable, so only OK closes it. The same message covers empty fields, a rejected login
     * and a network error.
     */
    private void showMissingDetailsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_create_missing_details).setTitle(R.string.error).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // this closes the alert
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void openLibraryAfterLogin() {
        // With the special feature on, a single magazine built from app data opens in
        // PMLibraryIssues. The host activity then finishes, so going back does not return to the
        // login screen.
        if (AppStoreHelper.isSpecialFeatureEnabled(getActivity())) {
            // Feature Q go directly to library issues
            Magazine magazine = AppStoreHelper.createMagazineInfo(getActivity());
            PMLibraryIssues.launchIssues(getActivity(), magazine, null);
            getActivity().finish();
        } else {
            LibraryTitlesFragment libraryTitlesFragment = LibraryTitlesFragment.newInstance();
            // Replaces this login fragment in the same content container, also when the answer
            // comes after the app went to the background.
            getFragmentManager().beginTransaction().replace(android.R.id.content, libraryTitlesFragment).commitAllowingStateLoss();
        }
    }

}

/*
 * Lets the user redeem a voucher code. GiftActivationPresenter drives the account step through the
 * email and password views and calls back through ActivationView to switch steps, set headings,
 * show progress or close. The code step submits the typed code to IssueApi.redeemVoucher, either
 * from the activate button or from Enter in the code field. On success, a dialog is shown, result
 * 3003 is set, and the activity finishes when the dialog is dismissed. On failure, the message is
 * shown through the presenter.
 */
package ui.activities;

import account.GiftActivationPresenter;
import api.IssueApi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

public class ActivityGiftActivation extends BaseActivity implements GiftActivationPresenter.ActivationView, View.OnClickListener{

	private TextView headingText;
	private TextView passwordLabel;
	private AutoCompleteTextView emailInput;
	private EditText password1Input;
	private EditText password2Input;
	private EditText codeInput;

	private Button nextStepButton;
	private Button activateButton;
	private LinearLayout accountLayout;
	private LinearLayout accountPasswordLayout;
	private LinearLayout codeLayout;
	
	private GiftActivationPresenter presenter;
	/**
	 * Set to this in initViews, which must run before the presenter is built because the presenter
	 * receives this value.
	 */
	private Context context;
	
	/**
	 * Starts through the fragment with request code 1001, so the result goes to that fragment's
	 * onActivityResult.
	 */
	public static void start(Fragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), ActivityGiftActivation.class);
		fragment.startActivityForResult(intent, 1001);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gift_activation);
		
		initViews();
		
		// Must follow initViews, because the view fields and context passed here are still null
		// before it runs.
		presenter = new GiftActivationPresenter(context, this, emailInput, passwordLabel, password1Input, password2Input, nextStepButton, 
				accountPasswordLayout, false, null, null, null, null);
		
	}

	/**
	 * Binds the views and sets the first step: only the account layout is visible, under the
	 * step-one heading.
	 */
	private void initViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = this;

		headingText = (TextView) findViewById(R.id.gift_textview_heading);
		passwordLabel = (TextView) findViewById(R.id.gift_textview_password);
		emailInput = (AutoCompleteTextView) findViewById(R.id.gift_auto_complete_email);
		password1Input = (EditText) findViewById(R.id.gift_edittext_password1);
		password2Input = (EditText) findViewById(R.id.gift_edittext_password2);
		codeInput = (EditText) findViewById(R.id.gift_edittext_code);
		nextStepButton = (Button) findViewById(R.id.gift_button_nextstep);
		activateButton = (Button) findViewById(R.id.gift_button_activate);
		accountLayout = (LinearLayout) findViewById(R.id.gift_lin_account);
		accountPasswordLayout = (LinearLayout) findViewById(R.id.gift_lin_account_password);
		codeLayout = (LinearLayout) findViewById(R.id.gift_lin_code);

		// The button and the Enter key both lead to submitCode.
		activateButton.setOnClickListener(this);
		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A physical Enter submits on its key-up; its key-down is consumed, as the TextView
				// hands over the key-up only then. Editor actions that arrive with a null event are
				// left unhandled.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					if(event.getAction() == KeyEvent.ACTION_UP){
						submitCode();
					}
					handled = true;
				}
				return handled;
			}

		});


		// The code and password sections stay hidden until the presenter moves the screen on.
		codeLayout.setVisibility(View.GONE);
		accountPasswordLayout.setVisibility(View.GONE);
		accountLayout.setVisibility(View.VISIBLE);
		headingText.setText(R.string.gift_step1);
	}

	@Override
	public void onClick(View v) {
		submitCode();
	}

	/**
	 * Swaps the account section for the code section. When true it uses the step-three heading;
	 * when false, the plain voucher heading.
	 */
	private void showCodeStep(boolean showStep){
		accountLayout.setVisibility(View.GONE);
		codeLayout.setVisibility(View.VISIBLE);
		if(showStep){
			headingText.setText(R.string.gift_step3);
		}else{
			headingText.setText(R.string.gift_enter_voucher_code);
		}
	}

	private void submitCode() {
		// Progress is shown before the request. Both the response and error paths hide it again.
		showLoading();
		// The code is sent exactly as typed, along with the magazine info for this app.
		IssueApi.getInstance(context).redeemVoucher(context, codeInput.getText().toString(), AppStoreHelper.createMagazineInfo(context), new Response.Listener<BaseJsonResponse>() {

			@Override
			public void onResponse(BaseJsonResponse response) {
				hideLoading();
				if (response.success) {
					showSuccessDialog();
				}else{
					// If the server answers but reports failure, its own message is shown.
					presenter.showMessage(response.message);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error hides the progress and says the redemption failed.
				hideLoading();
				presenter.showMessage(getString(R.string.error_message));
			}
		});
	}

	private void showSuccessDialog() {
		// OK dismisses the dialog, and because it is cancelable, Back dismisses it too. Either way
		// onDismiss runs and finishes the activity.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.gift_activation_sucess)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setCancelable(true).setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		// The result is set now; the activity finishes once the user has dismissed the dialog.
		setResult(3003);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if(item.getItemId() == android.R.id.home){
			finish();
			handled = true;
		}else{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void closeScreen() {
		finish();	
	}

	@Override
	public void showStep(boolean showStep) {
		showCodeStep(showStep);
	}

	@Override
	public void setHeading(int res) {
		headingText.setText(res);
	}

	@Override
	public void showLoading() {
		DialogHelper.showDefaultProgress(context);
	}

	@Override
	public void hideLoading() {
		// The progress dialog is shared through DialogHelper, so dismissing it needs no reference
		// here.
		DialogHelper.dismissProgress();	
	}

}

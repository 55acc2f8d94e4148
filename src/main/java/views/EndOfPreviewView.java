/*
 * A pane shown at the end of an issue preview that offers a purchase button, and optionally a
 * subscribe button with a line of text, and reports clicks to a caller-supplied listener.
 * Construction inflates the layout and wires the buttons; setup then stores the issue, magazine
 * and listener and refreshes the page. The subscription views stay hidden until an asynchronous
 * load returns a non-empty list, and an error response or any exception while reading the result
 * hides them again. The purchase label is rebuilt from the issue's price on every refresh.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;
import api.IssueApi;

public class EndOfPreviewView extends LinearLayout implements View.OnClickListener
{

	/**
	 * Only assigned in setup, so setup has to run before either button is clicked.
	 */
	private ActionListener listener;

	protected Button purchaseButton;
	protected Button subscribeButton;
	protected StatsTracker statsTracker;
	protected Issue issue;
	protected Activity parentActivity;
	protected Context context;
	private boolean showSubscriptions;
	protected GetSubscriptions subscriptions;

	private TextView subText;

	protected Magazine magazine;
	private ImageView endOfPreviewImage;

	public EndOfPreviewView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init(context);
	}

	protected void init(Context context)
	{
		statsTracker = AppUtils.createTracker(context);
		LayoutInflater.from(context).inflate(R.layout.view_end_of_preview, this, true);
		endOfPreviewImage = (ImageView)findViewById(R.id.endOfPreviewImage);
		purchaseButton = (Button)findViewById(R.id.storePurchaseBtnPurchase);
		purchaseButton.setOnClickListener(this);
		subText = (TextView)findViewById(R.id.preview_sub_text);
		subscribeButton = (Button)findViewById(R.id.storePurchaseBtnSubscribe);
		subscribeButton.setOnClickListener(this);
	}

	public void setup(Issue issue, Magazine magazine, Activity parentActivity, int page, ActionListener listener, boolean showSubscriptions)
	{
		this.issue = issue;
		this.parentActivity = parentActivity;
		this.listener = listener;
		this.showSubscriptions = showSubscriptions;
		this.magazine = magazine;
		updatePage(page);
	}

	protected void updatePage(int page)
	{
		// Hiding first means the subscribe views are never visible while a load is pending or when
		// subscriptions are turned off.
		hideSubscriptionViews();

		if (showSubscriptions)
		{
			loadSubscriptions();
		}
		else
		{
			hideSubscriptionViews();
		}

		updateButtonText();
	}

	private void loadSubscriptions()
	{
		IssueApi issueApi = IssueApi.getInstance(context);

		issueApi.loadSubscriptions(context, magazine, new Response.Listener<GetSubscriptions>()
		{
			@Override
			public void onResponse(GetSubscriptions response)
			{
				EndOfPreviewView.this.subscriptions = response;
				try
				{
					// An empty list hides the views; a missing value or list throws here and lands
					// in the catch below, which hides them too.
					if (EndOfPreviewView.this.subscriptions.value.getListSubsInfoAppData().size() == 0)
					{
						hideSubscriptionViews();
					}

					else
					{
						showSubscriptionViews();

						// When AppUtils reports this is not a tablet, entries lasting 1 or 12
						// months have their name field overwritten; other lengths keep theirs.
						if(AppUtils.isTablet(context)==false)
						{
							for (SubsInfoAppData sub : EndOfPreviewView.this.subscriptions.value.getListSubsInfoAppData())
							{
								if (sub.NumberOfMonths == 1)
								{
									sub.name = "";
								}
								else if (sub.NumberOfMonths == 12)
								{
									sub.name = "";
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					hideSubscriptionViews();
				}

			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				hideSubscriptionViews();
			}
		}, false);
	}

	private void hideSubscriptionViews()
	{
		if(subText!=null)
			subText.setVisibility(GONE);

		if(subscribeButton!=null)
			subscribeButton.setVisibility(GONE);
	}

	private void showSubscriptionViews()
	{
		if(subText!=null)
			subText.setVisibility(VISIBLE);

		if(subscribeButton!=null)
			subscribeButton.setVisibility(VISIBLE);
	}

	protected void updateButtonText()
	{
		String btnText = context.getString(R.string.store_buy);
		// A null or empty price leaves the plain buy label; otherwise the price is appended, so a
		// price of "4.99" gives the buy string followed by " - 4.99".
		if (issue.humanPrice != null && !issue.humanPrice.equals(""))
		{
			btnText = btnText + " - " + issue.humanPrice;
		}

		purchaseButton.setText(btnText);
	}

	@Override
	public void onClick(View v)
	{
		// Dispatch by view id, since this view is the click listener for both buttons.
		int id = v.getId();
		if (id == R.id.storePurchaseBtnPurchase)
		{
			listener.onPurchaseClicked();
		}
		else if (id == R.id.storePurchaseBtnSubscribe)
		{
			listener.onSubscribeClicked();
		}
	}

	public interface ActionListener
	{
		public void onSubscribeClicked();
		public void onPurchaseClicked();
	}
}

/*
 * Lists issues as selectable cards showing cover, title name, synopsis, issue name and country
 * flag. getView inflates a card only when no view is recycled and caches its child views in an
 * IssueSelectViewHolder stored as the tag. On each bind it cancels any unfinished cover load
 * before starting the load for the new position.
 */
package pm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;
import pm.helpers.PmCardHelper;
import ui.adapters.SubscriptionInfoHolder;

import java.util.ArrayList;

public class RegisterIssueAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    private ArrayList<Issue> issues;
    private ImageLoader imageLoader;

    public RegisterIssueAdapter(Context context, ArrayList<Issue> issues) {
        this.context = context;
        this.issues = issues;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance(context, 1, false);
    }

    @Override
    public int getCount() {
        // Reads the list's size directly, so the adapter needs a non-null list.
        return this.issues.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed: every position gives null here and id 0 below.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        IssueSelectViewHolder holder;
        // findViewById runs only when a view is first inflated; reused views bring their holder
        // back through the tag.
        if (convertView == null) {
            holder = new IssueSelectViewHolder();

            convertView = inflater.inflate(R.layout.pm_register_issue_select_card, parent, false);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_image);
            holder.titleNameText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlename);
            holder.titleSynopsisText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlesynopsis);
            holder.issueNameText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_issuename);
            holder.flagImage = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_flag);

            convertView.setTag(holder);
        } else {
            holder = (IssueSelectViewHolder) convertView.getTag();
        }

        // Cancelling keeps a cover requested for an earlier position from appearing in this reused
        // card.
        if (holder.coverLoad != null) {
            holder.coverLoad.cancel();
        }

        // The returned handle is kept so the next bind of this card can cancel it.
        holder.coverLoad = imageLoader.load(issues.get(position).getLowCoverUrl(), holder.coverImage);
        holder.titleNameText.setText(issues.get(position).TitleName);
        holder.titleSynopsisText.setText(issues.get(position).TitleSynopsis);
        holder.issueNameText.setText(issues.get(position).Name);
        PmCardHelper.loadFlag(context, issues.get(position).CountryCode, holder.flagImage);
        return convertView;
    }

    /**
     * The coverLoad field comes from SubscriptionInfoHolder and holds the cover load handle
     * between binds.
     */
    private class IssueSelectViewHolder extends SubscriptionInfoHolder {
        ImageView coverImage;
        TextView titleNameText;
        TextView titleSynopsisText;
        TextView issueNameText;
        ImageView flagImage;
    }
}

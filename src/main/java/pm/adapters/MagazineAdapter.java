/*
 * Shows magazines as issue-style cards built from the card_issue_home layout, reusing a
 * CardViewHolder stored as the view's tag. Each bind hides the card's print, custom and price
 * controls and restarts the cover download. It then sets the name, wires the overflow menu for the
 * position, and greys the whole card when IssueStore reports the magazine greyed out.
 */
package pm.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import store.IssueStore;
import ui.adapters.BaseIssueAdapter;
import ui.cards.CardViewHolder;
import ui.callbacks.CardClickListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class MagazineAdapter extends BaseIssueAdapter {

    private ArrayList<Magazine> magazines;

    public MagazineAdapter(Context context, ArrayList<Magazine> magazines, CardClickListener onPopupMenuCalled) {
        this.magazines = magazines;
        this.context = context;
        this.popupMenuListener = onPopupMenuCalled;
        inflater = LayoutInflater.from(context);
        downloader = ImageLoader.getInstance(context,
                1, false);
        // Called once here, before any row is bound with greyPaint.
        createGreyscalePaint();
    }

    @Override
    public int getCount() {
        // The list must be non-null, since its size is read directly.
        return magazines.size();
    }

    @Override
    public Object getItem(int position) {
        return magazines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(
                    R.layout.card_issue_home, parent, false);

            holder = new CardViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);

        // drop the pending cover load of a recycled view
        if (holder.coverLoad != null) {
            holder.coverLoad.cancel();
        }

        // The returned handle is kept so that the next bind of this view can cancel it.
        holder.coverLoad = downloader.load(magazines.get(position).getLowCoverUrl(),
                holder.coverImage, false);


        holder.primaryText.setText(magazines.get(position).getName());

        holder.priceText.setVisibility(View.GONE);

        bindPopupMenu(holder.overflowButton, position);

        // A hardware layer drawn with greyPaint tints the whole card. The else branch removes the
        // layer, so a recycled card that was greyed is drawn normally.
        if (IssueStore.isGreyedOut(context, magazines.get(position))) {
            convertView.setLayerType(View.LAYER_TYPE_HARDWARE, greyPaint);
        } else {
            convertView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        return convertView;
    }

}

/*
 * Shared base for issue adapters: it holds the inflater, image loader, context, issue list and a
 * per-position map of checked cards, plus helpers subclasses call while binding views. Each change
 * to the checked map calls notifyDataSetChanged so cards are rebound.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import ui.callbacks.CardClickListener;

import views.PinProgressButton;

abstract public class BaseIssueAdapter<T> extends BaseAdapter {

    protected LayoutInflater inflater;
    protected ImageLoader downloader;
    protected Context context;
    protected CardClickListener popupMenuListener;
    protected Paint greyPaint;

    protected ArrayList<Issue> issues;

    protected HashMap<Integer, Boolean> checkedItems = new HashMap<>();

    /**
     * Saturation 0 removes all colour, so views drawn with this paint appear in greyscale.
     */
    protected void createGreyscalePaint()
    {
        greyPaint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        greyPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    public void updateFilteredItems(ArrayList<T> filteredItems){
    }

    /**
     * When no listener is set the button's click handler is left as it was. The position is
     * captured on each bind, so a recycled button reports its current row.
     */
    public void bindPopupMenu(ImageButton popupMenuBtn, final int position)
    {
        if(this.popupMenuListener != null) {
            popupMenuBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupMenuListener.onPopupMenuClick(v, position);
                }
            });
        }
    }

    /**
     * Stores false as an entry too, unlike setItemUnchecked, which removes the key.
     */
    public void setItemChecked(int position, boolean value)
    {
        checkedItems.put(position, value);
        notifyDataSetChanged();
    }

    public void setItemUnchecked(int position)
    {
        checkedItems.remove(position);
        notifyDataSetChanged();
    }

    public void clearCheckedItems()
    {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Empty here; IssueListAdapter overrides it to refresh pin progress for one row.
     */
    public void updatePinButtons(int position, PinProgressButton pinBtn, PinProgressButton pinBtnCustom){

    }
}

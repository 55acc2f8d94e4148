/*
 * Builds the reader's thumbnail items in code and binds each one to a page image on disk, its
 * one-based number and a white frame when it is the current page. The reader creates it with the
 * issue and a listener. Controls pushes the current page through setCurrentPage, which rebinds
 * every item. A tap hands the listener the item's position mapped through issue.getPageNumber.
 */
package com.dorvavo.magclonerreader.reader.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;

/**
 * The reader's thumbnail strip: item i is page i (the list itself runs reversed for right-to-left
 * issues), drawn from the downloaded page files; the current page is framed.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        /** page is the pager position of the chosen page. */
        void onItemClick(int page);
    }

    private final ReadMagazine reader;
    private final Issue issue;
    private final Listener listener;
    private final BitmapDecoder decoder = new BitmapDecoder();
    /**
     * -1 frames no item, since positions start at 0.
     */
    private int currentPage = -1;

    public ThumbnailAdapter(ReadMagazine reader, Issue issue, Listener listener) {
        this.reader = reader;
        this.issue = issue;
        this.listener = listener;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        // Rebinds every item, so the old frame is cleared in the same pass that draws the new one.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sizes are given in dp: at density 2 the padding is 8 px and the image 120 by 160 px.
        float dp = parent.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(reader);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding((int) (4 * dp), (int) (4 * dp), (int) (4 * dp), (int) (4 * dp));
        ImageView image = new ImageView(reader);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image must stay child 0 and the label child 1, because onBindViewHolder reads them
        // by index.
        item.addView(image, new LinearLayout.LayoutParams((int) (60 * dp), (int) (80 * dp)));
        TextView label = new TextView(reader);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextColor(Color.WHITE);
        item.addView(label);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the item.
        return new RecyclerView.ViewHolder(item) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        LinearLayout item = (LinearLayout) holder.itemView;
        String issuePath = IssueFiles.getIssuePath(reader, issue);
        // Uses the low/ copy, decoded with 1, when it exists; otherwise the high/ copy is decoded
        // with 8.
        File page = new File(issuePath + "low/" + IssueFiles.getPageFileName(position));
        ((ImageView) item.getChildAt(0)).setImageBitmap(page.exists() ? decoder.decodeFile(page, 1)
                : decoder.decodeFile(new File(issuePath + "high/" + IssueFiles.getPageFileName(position)), 8));
        ((TextView) item.getChildAt(1)).setText(String.valueOf(position + 1));
        // Position 4 is framed only when setCurrentPage was last given 4; its label shows 5.
        item.setBackgroundColor(position == currentPage ? Color.WHITE : Color.TRANSPARENT);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is mapped through issue.getPageNumber before the listener gets it;
                // position is final so this listener can read it.
                listener.onItemClick(issue.getPageNumber(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // One item per page; an issue with no pages leaves the strip empty.
        return issue.NumberOfPages;
    }
}

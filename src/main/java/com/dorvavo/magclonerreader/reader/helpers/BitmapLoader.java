package com.dorvavo.magclonerreader.reader.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.reader.layout.LayoutModeHelper;
import com.dorvavo.magclonerreader.reader.model.PageSlot;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;

/**
 * Decodes the page bitmaps of a pager item from the issue's folder. A spread k holds pages 2k-1
 * (left) and 2k (right), so the cover stands alone; a single page sits left when odd, right when
 * even. Low resolution comes from low/ when present, else from high/ at a quarter of the size.
 */
public class BitmapLoader {

    private final Context context;
    private final Issue issue;
    private final BitmapDecoder decoder = new BitmapDecoder();

    public BitmapLoader(Context context, Issue issue) {
        this.context = context;
        this.issue = issue;
    }

    /** The page number a slot of a pager item shows, or -1 when that slot stays empty. */
    public int getPage(PageSlot slot, int position) {
        boolean left = slot == PageSlot.LEFT_LOW || slot == PageSlot.LEFT_HIGH;
        int page = position;
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            page = left ? position * 2 - 1 : position * 2;
        } else if ((position % 2 == 1) != left) {
            return -1;
        }
        return page < 0 || page >= issue.NumberOfPages ? -1 : issue.getPageNumber(page);
    }

    public Bitmap load(PageSlot slot, int position) {
        int page = getPage(slot, position);
        if (page < 0) {
            return null;
        }
        String issuePath = IssueFiles.getIssuePath(context, issue);
        String fileName = IssueFiles.getPageFileName(page);
        boolean high = slot == PageSlot.LEFT_HIGH || slot == PageSlot.RIGHT_HIGH;
        File low = new File(issuePath + "low/" + fileName);
        if (!high && low.exists()) {
            return decoder.decodeFile(low, 1);
        }
        return decoder.decodeFile(new File(issuePath + "high/" + fileName), high ? 1 : 4);
    }
}

/*
 * Binds a menu item so that a click builds the contents list from the reader's pickers and opens
 * it in a dialog. Each entry is paired by index with a zero-based page, which goes to
 * reader.setCurrentPage when the entry is chosen.
 */
package com.dorvavo.magclonerreader.reader.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.ReadMagazine;

import java.util.ArrayList;

/**
 * Binds the reader's contents menu item: it lists the issue's page links (the contents page's
 * entries, such as "Page 12") and moves to the chosen one.
 */
public class MenuHelper {

    private final Context context;
    private final ReadMagazine reader;
    private final Issue issue;

    public MenuHelper(Context context, ReadMagazine reader, Issue issue, ReadMagazine owner) {
        this.context = context;
        this.reader = reader;
        this.issue = issue;
    }

    public void bindMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showContents();
                return true;
            }
        });
    }

    private void showContents() {
        final ArrayList<Integer> pages = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (reader.getPickers() != null) {
            for (Picker picker : reader.getPickers()) {
                // All digits in the name are joined, so "Page 12" gives "12"; a null name gives no
                // digits and is skipped.
                String digits = picker.Name == null ? "" : picker.Name.replaceAll("\\D+", "");
                // Only pickers with LinkTypeId 2 count, and allowing at most five digits keeps
                // parseInt within int range.
                if (picker.LinkTypeId == 2 && digits.length() > 0 && digits.length() < 6) {
                    // Page 12 becomes index 11. pages and names grow together, so a dialog row's
                    // index picks its page.
                    pages.add(Integer.parseInt(digits) - 1);
                    names.add(picker.Name);
                }
            }
        }
        if (pages.isEmpty()) {
            // With no usable entry, a short message is shown instead of an empty dialog.
            Toast.makeText(context, R.string.contents_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(issue.Name)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reader.setCurrentPage(pages.get(which));
                    }
                })
                .show();
    }
}

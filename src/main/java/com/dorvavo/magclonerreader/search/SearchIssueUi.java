/*
 * Builds its layout in code, with a message view as the list's empty view, then starts one
 * asynchronous search through IssueApi. The success callback fills the list and sets up the click
 * handler. The error callback only changes the message and leaves the list empty.
 */
package com.dorvavo.magclonerreader.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueSearch;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

import api.IssueApi;

/**
 * Searches the text of an issue's pages on the store server for the "query" extra and lists the
 * pages found. Choosing one finishes with result code 1 and the page (as the reader's pager counts
 * it) in "page".
 */
public class SearchIssueUi extends BaseActivity {

    private ListView list;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Issue issue = getIntent().getParcelableExtra("issue");
        String query = getIntent().getStringExtra("query");
        setTitle(query);

        FrameLayout layout = new FrameLayout(this);
        list = new ListView(this);
        message = new TextView(this);
        message.setPadding(32, 32, 32, 32);
        message.setText(R.string.loading);
        layout.addView(list);
        layout.addView(message);
        // As the list's empty view, the message shows only while the list has no rows: first the
        // loading text, later the no-results or error text.
        list.setEmptyView(message);
        setContentView(layout);

        IssueApi.getInstance(this).searchIssue(this, issue, query, new Response.Listener<GetIssueSearch>() {
            @Override
            public void onResponse(GetIssueSearch response) {
                // A null response or a null value counts as no results.
                final ArrayList<GetIssueSearch.PageText> found = response != null && response.value != null
                        ? response.value : new ArrayList<GetIssueSearch.PageText>();
                ArrayList<String> rows = new ArrayList<>();
                for (GetIssueSearch.PageText page : found) {
                    // Page numbers are shown counting from one, so a result with Page 0 is listed
                    // as page 1.
                    rows.add(getString(R.string.page) + " " + (page.Page + 1) + ": " + page.Text);
                }
                // The text is changed before the adapter is set, so an empty result shows the
                // no-results text instead of the loading text.
                message.setText(R.string.search_issue_no_results);
                list.setAdapter(new ArrayAdapter<>(SearchIssueUi.this, android.R.layout.simple_list_item_1, rows));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position indexes the same found list the rows were built from;
                        // the stored page goes through issue.getPageNumber before being returned.
                        setResult(1, new Intent().putExtra("page", issue.getPageNumber(found.get(position).Page)));
                        finish();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                message.setText(R.string.search_issue_error);
            }
        });
    }
}

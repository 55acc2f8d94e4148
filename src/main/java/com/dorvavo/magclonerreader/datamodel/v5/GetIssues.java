package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * The issues of one title.
 */
public class GetIssues {

    public ArrayList<Issue> value;

    /** The issues, with the title's id, guid and name filled in where the server left them out. */
    public ArrayList<Issue> getIssuesArray(Magazine magazine) {
        if (value != null && magazine != null) {
            for (Issue issue : value) {
                if (issue.TitleId == null) {
                    issue.TitleId = magazine.getTitleId();
                }
                if (issue.TitleGuid == null) {
                    issue.TitleGuid = magazine.getTitleGuid();
                }
                if (issue.TitleName == null) {
                    issue.TitleName = magazine.getName();
                }
            }
        }
        return value;
    }
}

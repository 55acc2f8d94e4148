/*
 * Receives card events: an overflow-menu tap by position, or a magazine or issue card tap.
 */
package ui.callbacks;

import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

public interface CardClickListener{

	void onPopupMenuClick(View v, int position);
	void onMagazineClick(View card, Magazine cardInfo);
	void onIssueClick(View card, Issue cardInfo);
}

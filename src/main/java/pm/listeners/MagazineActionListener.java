/*
 * Callback for refresh requests, for selecting an issue, and for selecting or long-pressing a
 * magazine.
 */
package pm.listeners;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

public interface MagazineActionListener {

	public void onRefresh();

	public void onIssueSelected(Issue issue);

	public void onMagazineSelected(Magazine magazine);
	
	public void onMagazineLongPressed(Magazine magazine);

}

/*
 * Lets the drawer report a chosen NavItem back to its host.
 */
package ui.drawer;

public interface NavigationCallback {
	public boolean onNavigationItemSelected(NavigationDrawerBase.NavItem navItem);
}

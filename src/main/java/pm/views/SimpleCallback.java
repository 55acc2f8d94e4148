/*
 * Declares a single argument-free notification method for callers to implement.
 */
package pm.views;

public interface SimpleCallback {
    void onTriggered();
}

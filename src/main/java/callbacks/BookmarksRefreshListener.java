package callbacks;

/**
 * Told to load the bookmarks again, for example once the last bookmark of the issue shown is deleted.
 */
public interface BookmarksRefreshListener {

    void reloadBookmarks();
}

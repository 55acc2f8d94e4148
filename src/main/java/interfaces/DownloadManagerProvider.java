package interfaces;

import com.dorvavo.magclonerreader.downloaders.DownloadManager;

import host.DownloadServiceHost;

/**
 * An activity with a download manager; it is also the host the store fragments look for.
 */
public interface DownloadManagerProvider extends DownloadServiceHost {

    DownloadManager getDownloadManager();

    @Override
    default DownloadManager getServiceHolder() {
        return getDownloadManager();
    }
}

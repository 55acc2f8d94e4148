package host;

import com.dorvavo.magclonerreader.downloaders.DownloadManager;

/**
 * An activity hosting the store fragments: its download manager holds the download service.
 * The home activities are hosts through interfaces.DownloadManagerProvider.
 */
public interface DownloadServiceHost {

    DownloadManager getServiceHolder();
}

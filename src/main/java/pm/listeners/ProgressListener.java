/*
 * Callback that reports progress as one float through onProgress.
 */
package pm.listeners;

public interface ProgressListener {

	public void onProgress(float totalProgress);

}

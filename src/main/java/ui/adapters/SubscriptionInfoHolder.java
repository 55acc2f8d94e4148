/*
 * Holds a single cover image response in one public field.
 */
package ui.adapters;

import com.dorvavo.magclonerreader.network.images.ImageRequester;

public class SubscriptionInfoHolder {
	public ImageRequester.ImageResponse coverLoad;
}

package cz.dorvezo.config;

import android.graphics.drawable.Drawable;

/**
 * Preconfigured whitelabel provider
 */
public class PreconfiguredProvider {
	/**
	 * Address of logo (URL as in plist)
	 */
	public String mIconUrl;

	/**
	 * Title to be shown
	 */
	public String mTitle;

	/**
	 * Icon
	 */
	public Drawable mIcon;
}

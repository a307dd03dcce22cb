package cz.dorvezo.config;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data cache
 */
public class Data {
	/**
	 * List of whitelabel providers
	 */
	public static List<PreconfiguredProvider> preconfiguredProviders=null;
	
	/**
	 * Tree with whitelabel providers
	 */
	public static Tree preconfiguredProvidersTree=null;
	
	/**
	 * Tree with whitelabel account template
	 */
	private static Tree whitelableAccountTree=null;
	
	/**
	 * Complete whitelabel account template, or null if it cannot be loaded
	 */
	public static Tree getWhitelableAccountTree() {
		// Lazy load on first call. A failed load leaves the field null, so the next call tries the
		// file again.
		if (whitelableAccountTree == null) {
			// load template file from the path resolved by the native layer
			whitelableAccountTree = new Tree();
			// The path comes from the native layer. If the load fails, the field is reset to null
			// so callers get null rather than an empty tree.
			if (!whitelableAccountTree.loadFromUrl("file://" + JNI.makePath("accounttemplate.plist"))) {
				whitelableAccountTree = null;
			}
		}
		return whitelableAccountTree;
	}

	/**
	 * Predefined whitelabed icons cache
	 */
	private static Map<String,Drawable> preconfiguredProvidersIcons=new HashMap<String, Drawable>();

	/**
	 * Predefined whitelabed main icons cache
	 */
	private static Map<String,Drawable> preconfiguredProvidersMainIcons=new HashMap<String, Drawable>();
	
	/**
	 * Returns Icon associated with given provider's URL. If no icon has been loaded,
	 * returns null.
	 * @param url provider's shortcut url
	 * @return icon or null
	 */
	public static synchronized Drawable getPreconfiguredIcon(String url) {
		// Both icon caches are only read and written through static synchronized methods, so all
		// four share the class lock.
		return preconfiguredProvidersIcons.get(url);
	}
	
	/**
	 * Adds icon associated with given provider's URL. 
	 * @param url provider's shortcut url
	 * @param icon icon to be added into cache
	 */
	public static synchronized void addPreconfiguredIcon(String url, Drawable icon) {
		preconfiguredProvidersIcons.put(url, icon);
	}
	
	/**
	 * Returns MainIcon associated with given provider's URL. If no icon has been loaded,
	 * returns null.
	 * @param url provider's shortcut url
	 * @return icon or null
	 */
	public static synchronized Drawable getPreconfiguredMainIcon(String url) {
		return preconfiguredProvidersMainIcons.get(url);
	}
	
	/**
	 * Adds main icon associated with given provider's URL. 
	 * @param url provider's shortcut url
	 * @param mainIcon icon to be added into cache
	 */
	public static synchronized void addPreconfiguredMainIcon(String url, Drawable mainIcon) {
		preconfiguredProvidersMainIcons.put(url, mainIcon);
	}

	/**
	 * Contains clicked number
	 */
	public static String clickedNumber=null;
	
	/**
	 * Holds a caption with either a resource id or a drawable. The unused one is 0 or null,
	 * depending on which constructor was called.
	 */
	public static class TextIcon {
		public String mText;
		public int mIcon;
		public Drawable mDrawable;
		
		/**
		 * Resource form: the drawable stays null.
		 */
		public TextIcon(String text, int icon) {
			mText=text;
			mIcon=icon;
			mDrawable=null;
		}
		
		/**
		 * Drawable form: the resource id is 0.
		 */
		public TextIcon(String text, Drawable drawable) {
			mText=text;
			mIcon=0;
			mDrawable=drawable;
		}
	}
}

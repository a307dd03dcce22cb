/*
 * Builds an editable settings form from a plist-style element tree and saves what the user enters
 * as an account through JNI. The tree comes either from a plist file on disk or from a
 * preconfigured or whitelabel account tree. createMainView collects default values from several
 * sources: account properties, an existing account, values saved in shared preferences, and a
 * parent form's map. fillView then walks the tree and sends each specifier by its Type to a
 * fillPS* builder, which adds widgets to a table layout and registers input widgets in mElements.
 * toMap combines hidden values, defaults and current widget values; updateAccount hands that map
 * to JNI.createAccount, and can also create a second account from prefixed keys. Child panes run
 * as subactivities that send their map back, and widget values are written to preferences on every
 * stop and merged back in the next time a form is built.
 */
package cz.dorvezo.forms.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dorvezo.ali.AliThread;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.components.OpenWebButton;
import cz.dorvezo.config.Data;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ArrayFormElement;
import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.forms.data.Tree2FormElement;
import cz.dorvezo.forms.data.Value;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormActivityBase extends SoftphoneActivity
{

	/**
	 * Intent flag that turns on the options menu; INTENT_EXTRA_MENU_ENABLED chooses the enabled or
	 * disabled menu, and exitClick passes its negation (default true, so not disabled) to
	 * updateAccount.
	 */
	public static final String INTENT_EXTRA_MENU = "INTENT_EXTRA_MENU";
	public static final String INTENT_EXTRA_MENU_ENABLED= "INTENT_EXTRA_MENU_ENABLED";
	/** 
	 * template selector passed to the account conversion when only editing an existing account
	 */
	public static final String EDITACCOUNT = "editaccount";
	/** 
	 * template selector passed to the account conversion when only creating a new account
	 */
	public static final String NEWACCOUNT = "newaccount";
	/** 
	 * if true the form is built with the newaccount template
	 */
	public static final String INTENT_EXTRA_NEW_ONLY = "INTENT_EXTRA_NEW_ONLY";
	/** 
	 * if true the form is built with the editaccount template
	 */
	public static final String INTENT_EXTRA_EDIT_ONLY = "INTENT_EXTRA_EDIT_ONLY";
	/** 
	 * requested account
	 */
	public static final String INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
	/** 
	 * secondary account
	 */
	public static final String INTENT_EXTRA_ID2 = "INTENT_EXTRA_ID2";	
	/**
	 * Static so it survives between form instances: requestClear sets it, and the next onCreate
	 * consumes it to wipe the saved widget values before they are loaded.
	 */
	private static boolean requestClearSet = false;
	/**
	 * Static hand-off between two priority lists: a non-complement list stores its current value
	 * here, and the next complement list for a disabledCodecOrder key reads it and resets it to
	 * null, so the non-complement list must be built first.
	 */
	private static String lastComplementValue = null;

	public static final String INTENT_EXTRA_PATH = "INTENT_EXTRA_PATH";
	public static final String INTENT_EXTRA_PLIST_FILE = "INTENT_EXTRA_PLIST_FILE";
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	public static final int DIALOG_DELETE = 1;
	public static final int DIALOG_VALIDATION = 2;
	
	/**
	 * RESULT_COUPONS is returned when the coupon pane is chosen; RESULT_SUBACTIVITY is the code a
	 * child form returns along with its value map, and onActivityResult reacts only to it.
	 */
	public static final int RESULT_COUPONS = RESULT_FIRST_USER;
	private static final int RESULT_SUBACTIVITY = 1547;
	
	/**
	 * Name of the private shared preferences file that holds widget values between runs.
	 */
	public static final String PREFERENCES = "FormActivity_PREFERENCES";
	/**
	 * Extra carrying a tag-to-Node map; when it is present the form treats itself as a subactivity
	 * and merges the map into its defaults.
	 */
	public static final String INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS = "INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS";
	
	/**
	 * One-based provider index: createMainView subtracts one before indexing the preconfigured
	 * providers tree.
	 */
	public static final String INTENT_EXTRA_PROVIDER_INDEX = "INTENT_EXTRA_PROVIDER_INDEX";
	
	/**
	 * Account XML handed to JNI.createAccount as the template; for an existing account it is
	 * replaced by the map's "template" value when that value exists.
	 */
	private String mAccount;
	/**
	 * Values used to prefill widgets, merged from the account tree, an existing account, saved
	 * preferences and a parent form; child forms merge their results back into it.
	 */
	private HashMap<String, Node> mDefaultValues;
	/**
	 * Children of the account's core element, never shown; toMap starts from them so that defaults
	 * and widget values are laid on top.
	 */
	private HashMap<String, Node> mHiddenValues;
	
	/**
	 * Id of the primary account, null for a new one until updateAccount generates it; mId2 is the
	 * second account's id and follows the same rule.
	 */
	private String mId;
	private String mId2;
	
	/**
	 * Message shown by DIALOG_VALIDATION, set just before that dialog is shown.
	 */
	private String mLastValidationError;

	/**
	 * Every input widget in build order; it feeds addGuiValuesToMap, saveGuiValues and
	 * changeVisibility.
	 */
	private List<FormElementGuiBase> mElements;
	/**
	 * Pairs the two priority lists of a group: the first waits here until the second is built,
	 * then both are linked and the entry is removed.
	 */
	private HashMap<String, FormPriorityList> firstLists;
	/**
	 * True when a parent form passed its map, meaning OK returns the values instead of saving an
	 * account.
	 */
	boolean mSubactivity;
	/**
	 * Set after the login dialog is started so the form closes when the user comes back to it.
	 */
	private boolean mExitOnResume = false;
	
	/**
	 * Builds each child specifier in order, giving every child the same params from the enclosing
	 * container.
	 */
	private void fillViewCycle(ViewGroup root, ArrayFormElement data, FormElement params)
	{
		for (int i = 0; i < data.mElements.size(); i++)
		{
			fillView(root, data.mElements.get(i), params);
		}
	}
	
	/**
	 * Strips a "localized:" prefix, or a "localized(" prefix up to and including the first ':',
	 * then cuts at the first '|'. For example, "localized(ctx:Name|x" becomes "ctx:Name|x", then
	 * "Name|x", then "Name". The input must not be null, and callers check for that.
	 */
	public static String getString(String xmlValue)
	{
		String localizedPrefix = "localized:";
		String localizedContextPrefix = "localized(";
		char contextSeparator = ':';
		
		// Both prefixes are ten characters long, so this one length check guards both substring
		// calls.
		if (xmlValue.length() >= localizedPrefix.length()) 
		{
			if (xmlValue.substring(0,localizedPrefix.length()).equals(localizedPrefix))
			{
				xmlValue = xmlValue.substring(localizedPrefix.length());
			} 
			else if (xmlValue.substring(0,localizedContextPrefix.length()).equals(localizedContextPrefix)) 
			{
				xmlValue = xmlValue.substring(localizedContextPrefix.length());

				int index = xmlValue.indexOf(contextSeparator);
				if (index >= 0)
					xmlValue = xmlValue.substring(index + 1);
			}
		}
		
		int index = xmlValue.indexOf('|');
		if (index >= 0) 
		{ 
			xmlValue = xmlValue.substring(0, index);
		} 		
		
		return xmlValue;
	}	

	private static final String HEADERINFO = "HeaderInfo";
	private static final String PRIORITYLISTINFO = "PriorityListInfo";
	private static final String PRIORITYLISTDATA = "PriorityListData";
	private static final String PREFERENCESPECIFIERS = "PreferenceSpecifiers";
	private static final String ASYNCIMAGEHEADER = "AsyncImageHeader";
	private static final String URL = "URL";
	private static final String MAXHEIGHT = "MaxHeight";
	
	/**
	 * Only the AsyncImageHeader class does anything here: it adds an ImageView that shows a cached
	 * drawable for the URL, or loads and scales the image on a background thread and posts it back
	 * to this thread.
	 */
	private void fillHeaderInfo(ViewGroup root, FormElement data)
	{
		String clazz = data.getStringValue(CLASS);
		if ((clazz != null) && clazz.equals(ASYNCIMAGEHEADER))
		{
			try 
			{
				final FormElement params = (FormElement)data.getValue(PARAMS);
				String url = params.getStringValue(URL);
				if (url != null) 
				{ 
					final String imageUrl = url;
					// Height limit of 65, used when MaxHeight is missing or not an integer,
					// because the parse exception is swallowed.
					int maxHeightInt = 65;
					String maxHeightStr = params.getStringValue(MAXHEIGHT);
					try 
					{ 
						maxHeightInt = Integer.valueOf(maxHeightStr); 
					} 
					catch (Exception e) 
					{
					}
					
					final int maxHeight = maxHeightInt;
					final ImageView im = new ImageView(this); 
					// The view is added before the image exists so its place in the layout is
					// fixed; the drawable arrives later.
					root.addView(im);
					Drawable d = Data.getPreconfiguredMainIcon(imageUrl);
					if (d == null)
					{
						// The Handler is bound to the looper of the thread building the form, so
						// setImageDrawable runs there and not on the loader thread.
						final Handler h = new Handler();
						AliThread t = new AliThread()
						{
							public void run()
							{
								try
								{
									final Drawable loaded = Util.loadAndScaleImage(imageUrl, maxHeight, false);
									// Caches the loaded image under its URL so later forms take
									// the fast path on the line above.
									Data.addPreconfiguredMainIcon(imageUrl, loaded);
									h.post(new Runnable()
									{
										public void run()
										{
											im.setImageDrawable(loaded);
										}
									});
								}
								catch (Exception e)
								{
									JNI.log2(e.toString());
								}							
							}
						};
						t.start();
					}
					if (d != null)
					{
						im.setImageDrawable(d);
					}
				}
			} 
			catch (ClassCastException e) 
			{
			}
		}
	}
	
	private static final String HEADER = "Header";
	private static final String FOOTER = "Footer";
	
	/**
	 * Adds, in order, a large header title, an optional image header, an optional priority list
	 * and a footer text; only the priority list receives the container's params. A HeaderInfo or
	 * PriorityListInfo value that is not a FormElement is treated as absent.
	 */
	private void fillPSGroupSpecifier(ViewGroup root, FormElement data, FormElement params)
	{
		String header = data.getStringValue(HEADER);
		if (header != null) 
		{ 
			header = getString(header); 
		}
		
		FormElement headerInfo = null;
		try 
		{
			headerInfo = (FormElement)data.getValue(HEADERINFO);
		} 
		catch (ClassCastException e) 
		{
		}

		FormElement listInfo = null;
		try 
		{
			listInfo = (FormElement)data.getValue(PRIORITYLISTINFO);
		} 
		catch(ClassCastException e) 
		{
		}

		String footer = data.getStringValue(FOOTER);
		if (footer != null) 
		{ 
			footer = getString(footer); 
		}
		
		if (header != null) 
		{
			FormTextView tv = new FormTextView(FormActivityBase.this);
			tv.setText(Translator.translate(header));
			tv.setTextSize(25.0f);
			root.addView(tv);
		}
		
		if (headerInfo != null) { fillHeaderInfo(root, headerInfo); }
		if (listInfo != null) { fillPriorityListInfo(root, listInfo, params); }
		if (footer != null) 
		{
			FormTextView tv = new FormTextView(FormActivityBase.this);
			tv.setText(Translator.translate(footer));
			root.addView(tv);
		}
	}
	

	private static final String TITLE = "Title";
	private static final String UNKNOWN = " ";
	private static final String SUBTYPE = "Subtype";
	private static final String NUMBERREWRITTER = "numberRewriter";
	private static final String CLASS = "Class";
	private static final String CODECVIEWCONTROLLER = "CodecViewController";
	private static final String COUPONVIEWCONTROLLER = "CouponViewController";
	private static final String FILE = "File";
	private static final String PARAMS = "Params";
	
	/**
	 * Adds a button that opens a nested form. Panes with Subtype numberRewriter are skipped
	 * entirely. When File is missing, the button shows an error suffix and gets no click action.
	 */
	private void fillPSChildPaneSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null) { title = UNKNOWN; }
		else { title = getString(title); }
		
		String subtype = data.getStringValue(SUBTYPE);
		boolean numberRewritting = (subtype != null) && subtype.equals(NUMBERREWRITTER);
		
		// number rewriting panes are not shown
		if (!numberRewritting)
		{
			final String clazz = data.getStringValue(CLASS);
			final boolean isCodecs = (clazz != null) && clazz.equals(CODECVIEWCONTROLLER);
			final boolean isCoupons = (clazz != null) && clazz.equals(COUPONVIEWCONTROLLER);
			
			final String fileBase = data.getStringValue(FILE);
			Button b = new Button(FormActivityBase.this);
			b.setText(Translator.translate(title) + ((fileBase == null) ? (UNKNOWN + getResources().getString(R.string.error)) : ""));
			if (fileBase != null)
			{
				// The File value becomes a path through JNI.makePath with ".plist" appended, and
				// is passed to the child as INTENT_EXTRA_PATH.
				final String file = JNI.makePath(data.getStringValue(FILE)) + ".plist";
				b.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (isCoupons)
						{
							// The coupon pane does not open a child; it saves the form like OK and
							// finishes with RESULT_COUPONS.
							exitClick(true);
						}
						else
						{
							Intent i = new Intent();
							i.putExtra(INTENT_EXTRA_PATH, file);
							// Passes the current defaults, not the widget values; their presence
							// makes the child a subactivity, and the child's answer is merged back
							// in onActivityResult.
							i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS, mDefaultValues);
							i.setClass(FormActivityBase.this, ((isCodecs) ? CodecsFormActivity.class : Settings.formActivity));
							startActivityForResult(i, 0);
						}
					}
				});
			}
			root.addView(b);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Merges a child form's map into the defaults. toMap writes widget values after the
		// defaults, so for tags that have a widget in this form the widget's value wins.
		if (resultCode == RESULT_SUBACTIVITY)
		{
			HashMap<String, Node> map = (HashMap<String, Node>)data.getExtras().getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
			Account.add(mDefaultValues, map);
		}
	}

	private static final String TYPE = "Type";
	private static final String KEY = "Key";
	private static final String TITLES = "Titles";
	private static final String VALUES = "Values";
	private static final String GROUP = "Group";
	
	private static final String PSGROUPSPECIFIER = "PSGroupSpecifier";
	private static final String PSTEXTFIELDSPECIFIER = "PSTextFieldSpecifier";
	private static final String PSMULTIVALUESPECIFIER = "PSMultiValueSpecifier";
	private static final String PSCHILDPANESPECIFIER = "PSChildPaneSpecifier";
	private static final String PSCUSTOMCHILDPANESPECIFIER = "PSCustomChildPaneSpecifier";
	private static final String PSTOGGLESWITCHSPECIFIER = "PSToggleSwitchSpecifier";
	private static final String PSBUTTONSPECIFIER = "PSButtonSpecifier";
	
	private static final String MINCOUNT = "MinCount";
	private static final String COMPLEMENT = "Complement";
	
	/**
	 * Adds a label and spinner row; Titles are shown and Values are stored, as parallel lists. The
	 * default value selects the matching index, and with no match or no default the spinner keeps
	 * its initial selection.
	 */
	private void fillPSMultiValueFieldSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null) { title = UNKNOWN; }
		else { title = getString(title); }
		
		String tag = data.getStringValue(KEY);
		List<String> titles = data.getArrayStringValue(TITLES);
		List<String> values = data.getArrayStringValue(VALUES);

		FormTextView tv = new FormTextView(FormActivityBase.this);
		tv.setText(Translator.translate(title));
		TableRow.LayoutParams lpt = new TableRow.LayoutParams(); 
		lpt.rightMargin = 5;
		TableRow tr = new TableRow(FormActivityBase.this);
		tr.addView(tv, lpt);
		FormSpinner spinner = new FormSpinner(FormActivityBase.this, tag, titles, values);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(); 
		lp.weight = 1.0f; 
		tr.addView(spinner, lp);
		root.addView(tr);
		
		mElements.add(spinner);
		
		String value = Util.get(mDefaultValues, tag);
		if (value == null) { return; }
		for (int i = 0; i < values.size(); i++)
		{
			if (value.equals(values.get(i)))
			{
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * Fills keys from Values and display strings from Titles; it is protected so subclasses can
	 * supply the lists another way.
	 */
	protected void fillPriorityLists(List<String> keys, List<String> values, FormElement params) 
	{
		keys.addAll(params.getArrayStringValue(VALUES));
		values.addAll(params.getArrayStringValue(TITLES));		
	}

	/**
	 * Builds a FormPriorityList from Params.PriorityListData[Group], using the Key named in data.
	 * It returns without adding anything when the list data is missing or not a FormElement, or
	 * when Group is absent.
	 */
	private void fillPriorityListInfo(ViewGroup root, FormElement data, FormElement params)
	{
		FormElement priorityListData;
		try
		{
			priorityListData = (FormElement)params.getValue(PRIORITYLISTDATA);
			if (priorityListData == null) { return; }
		}
		catch (ClassCastException e)
		{
			return;
		}

		String group = data.getStringValue(GROUP);
		if (group == null) { return; }
		
		FormElement groupData;
		try
		{
			groupData = (FormElement)priorityListData.getValue(group);
		}
		catch (ClassCastException e)
		{
			return;
		}
			
		String key = data.getStringValue(KEY);
		
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		fillPriorityLists(keys, values, groupData);
		
		String currentValue = Util.get(mDefaultValues, key);
		if ((keys == null) || (values == null)) { return; }		

		// The list gets a minimum flag when MinCount parses to a number above zero; a value that
		// does not parse is logged and the flag stays false.
		String minCount = data.getStringValue(MINCOUNT);
		boolean min = false;
		if (minCount != null)
		{
			try
			{
				min = (Integer.parseInt(minCount) > 0);
			}
			catch (NumberFormatException e) 
			{
				JNI.log2("Error: fillPriorityListInfo, MinCount = " + minCount); 
			}
		}
		
		FormPriorityList priorityList = new FormPriorityList(this, key, keys, values, min);
		
		// For a complement list of disabled codecs, the value is every codec from the "allCodecs"
		// option minus the ones the preceding list holds. For example, allCodecs "0,8,18" and a
		// stored "8" give ca = [0, null, 18], joined as "0,18".
		boolean complementBig = data.getBooleanValueDefault(COMPLEMENT, false);
		if (complementBig)
		{
			if (key.equals("disabledCodecOrder") || key.equals("disabledCodecOrder3G"))
			{
				String[] ca = JNI.getOptionValue("allCodecs").split(",");
				String[] cc = new String[0];
				if (lastComplementValue != null) 
				{
					cc = lastComplementValue.split(",");
					lastComplementValue = null;
				}
				for (int i = 0 ; i < ca.length; i++)
				{
					for (int j = 0; j < cc.length; j++)
					{
						if (ca[i].equals(cc[j])) 
						{
							// array content will be deleted - inclomplete (null elements)
							// used only inside this block
							ca[i] = null;
							break;
						}
					}
				}
				
				StringBuffer s = new StringBuffer();
				for (int i = 0; i < ca.length; i++)
				{
					if (ca[i] == null) { continue; }
					if (s.length() != 0) { s.append(','); }
					s.append(ca[i]);
				}
				
				priorityList.setValue(s.toString());
			}
			else
			{
				priorityList.setValue(currentValue);
			}

		}
		else
		{
			// A non-complement list keeps its own current value and leaves it for a complement
			// list that may follow.
			lastComplementValue = currentValue;
			priorityList.setValue(currentValue);
		}
		
		// The second list of a group links both ways with the first, and the group's entry is
		// freed so a later group of the same name can pair again.
		FormPriorityList other = firstLists.get(group);
		if (other == null) 
		{ 
			firstLists.put(group, priorityList); 
		}
		else
		{
			other.setOther(priorityList);
			priorityList.setOther(other);
			firstLists.remove(group);
		}
		
		root.addView(priorityList);
		mElements.add(priorityList);
	}
	
	private static final String OPENEMBEDED = "openEmbedded";
	private static final String OPENINEMBEDEDBROWSER = "openInEmbeddedBrowser";
	
	/**
	 * With openEmbedded, the button is an OpenWebButton for the Key (empty when absent). Otherwise
	 * the button only acts when Key is openInEmbeddedBrowser. Unlike the other builders, the title
	 * is used as written, without getString or Translator.
	 */
	private void fillPSButtonSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		String key = data.getStringValue(KEY);
		boolean openEmbeded = data.getBooleanValueDefault(OPENEMBEDED, false);
		title = (title != null) ? title : UNKNOWN;
		Button b;
		if (openEmbeded)
		{
			key = (key == null) ? "" : key;
			b = new OpenWebButton(this, key);
		}
		else
		{
			b = new Button(FormActivityBase.this);
			if ((key != null) && key.equals(OPENINEMBEDEDBROWSER)) 
			{
				b.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						if (Settings.loginDialogClass != null) 
						{
							try 
							{
								Method start = Settings.loginDialogClass.getMethod("start", Context.class);
								// The null receiver makes this a call to a static start(Context)
								// method found by reflection; any failure is only logged and
								// leaves mExitOnResume unset.
								start.invoke(null, FormActivityBase.this);
								mExitOnResume = true;
							} 
							catch (Exception e) 
							{
								JNI.log2("startWhitelableAccountDialog " + e.toString());
							}
						}
					}
				});
			}
		}
		b.setText(title);
		root.addView(b);
	}
	
	/**
	 * Adds a label and checkbox row preset from the default value. The checkbox whose tag is the
	 * second-account prefix plus "on" also shows or hides the second account's fields when it is
	 * toggled.
	 */
	private void fillPSToggleSwitchSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null) { title = UNKNOWN; }
		else { title = getString(title); }		
		
		String tag = data.getStringValue(KEY);	
		FormTextView tv = new FormTextView(FormActivityBase.this);
		tv.setText(Translator.translate(title));
		TableRow.LayoutParams lpt = new TableRow.LayoutParams(); 
		lpt.rightMargin = 5;
		TableRow tr = new TableRow(FormActivityBase.this);
		tr.addView(tv, lpt);
		FormCheckBox ed = new FormCheckBox(FormActivityBase.this, tag);
		String value = Util.get(mDefaultValues, tag);
		ed.setValue(value);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(); 
		lp.weight = 1.0f; 
		tr.addView(ed, lp);
		root.addView(tr);
		
		mElements.add(ed);
		if (Settings.secondAccountPrefix != null && tag.equals(Settings.secondAccountPrefix + "on"))
		{
			ed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean visible)
				{
					changeVisibility(visible);
				}
			});
		}
	}
	
	/**
	 * Shows or hides (GONE, so no space is kept) the parent row of each widget whose tag starts
	 * with the second-account prefix, except the switch itself. For example, with prefix P, tag
	 * "Puser" is affected but "Pon" is not. Hiding the parent hides the label too. It is only
	 * called when the prefix is set.
	 */
	private void changeVisibility(boolean visible)
	{
		int visibility;
		if (visible)
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.GONE;
		}
		for (Iterator<FormElementGuiBase> ii = mElements.iterator(); ii.hasNext() ;)
		{
			FormElementGuiBase element = ii.next();
			String tag = element.getXmlTag();
			if ((tag.length() >= Settings.secondAccountPrefix.length()) 
					&& (tag.substring(0, Settings.secondAccountPrefix.length()).equals(Settings.secondAccountPrefix))
					&& !tag.equals(Settings.secondAccountPrefix + "on"))
			{				
				((View)element.getView().getParent()).setVisibility(visibility);
			}
		}
	}
	
	private static final String SECURE = "Secure";
	
	/**
	 * Adds a label and text field row; a true Secure value masks the input. The default passes
	 * through accountManagement.loadValue before it is shown.
	 */
	private void fillPSTextFieldSpecifier(ViewGroup root, FormElement data)
	{
		String title = data.getStringValue(TITLE);
		if (title == null) { title = UNKNOWN; }
		else { title = getString(title); }
		
		String tag = data.getStringValue(KEY);	
		FormTextView tv = new FormTextView(FormActivityBase.this);
		tv.setText(Translator.translate(title));
		TableRow.LayoutParams lpt = new TableRow.LayoutParams(); 
		lpt.rightMargin = 5;
		TableRow tr = new TableRow(FormActivityBase.this);
		tr.addView(tv, lpt);
		Boolean secure = data.getBooleanValue(SECURE);
		FormEditText ed = new FormEditText(FormActivityBase.this, tag);
		if (secure != null && secure){
			ed.setTransformationMethod(new PasswordTransformationMethod());
		}
		TableRow.LayoutParams lp = new TableRow.LayoutParams(); 
		lp.weight = 1.0f; 
		tr.addView(ed, lp);
		root.addView(tr);
		
		mElements.add(ed);
		String value = Util.get(mDefaultValues, tag);
		if (value != null) ed.setText(Settings.accountManagement.loadValue(tag, value));
	}	
	
	
	/**
	 * Sends an element to its builder by Type and ignores unknown types. An element without a Type
	 * is a container: its PreferenceSpecifiers are built in order, with its own Params as the
	 * children's params. Cast failures are not caught here and reach the catch in createMainView.
	 */
	private void fillView(ViewGroup root, FormElement data, FormElement params)
	{
		String type = data.getStringValue(TYPE);
		if (type != null)
		{
			
			if (type.equals(PSGROUPSPECIFIER)) 
			{ 
				fillPSGroupSpecifier(root, data, params);
			}
			else if (type.equals(PSTEXTFIELDSPECIFIER)) 
			{
				fillPSTextFieldSpecifier(root, data);
			}
			else if (type.equals(PSMULTIVALUESPECIFIER)) 
			{
				fillPSMultiValueFieldSpecifier(root, data); 
			}
			else if (type.equals(PSCHILDPANESPECIFIER) || type.equals(PSCUSTOMCHILDPANESPECIFIER))
			{
				fillPSChildPaneSpecifier(root, data);
			}
			else if (type.equals(PSTOGGLESWITCHSPECIFIER))
			{
				fillPSToggleSwitchSpecifier(root, data);
			}
			else if (type.equals(PSBUTTONSPECIFIER))
			{
				fillPSButtonSpecifier(root, data);
			}
		}
		else
		{
			Value preferenceSpecifiers = data.getValue(PREFERENCESPECIFIERS);
			if (preferenceSpecifiers != null)
			{
				FormElement childParams = (FormElement)data.getValue(PARAMS);
				fillViewCycle(root, (ArrayFormElement)preferenceSpecifiers, childParams);				
			}
		}
	}
	
	/**
	 * A subactivity returns its whole map with RESULT_SUBACTIVITY and saves nothing. A top-level
	 * form saves through updateAccount and stays open, with the validation dialog, when that
	 * fails.
	 */
	private void exitClick(boolean coupons) 
	{
		if (mSubactivity) 
		{
			Intent i = new Intent();
			HashMap<String, Node> map = toMap();
			i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS, map);
			setResult(RESULT_SUBACTIVITY, i);
			finish();
		} 
		else 
		{
			// An account is saved as disabled only when the intent explicitly sets
			// INTENT_EXTRA_MENU_ENABLED to false.
			if (!updateAccount(!getIntent().getExtras().getBoolean(INTENT_EXTRA_MENU_ENABLED, true)))
			{
				return;
			}
		}
		if (coupons)
		{
			setResult(RESULT_COUPONS);
		}
		finish();
	}

	
	// removes iLBC (payload 102) from the given codec list
	private void removeiLBC(HashMap<String, Node> map, String codecs) 
	{
		// Rebuilds the list in its original order without "102", so "0,102,8" becomes "0,8"; a
		// missing key leaves the map untouched.
		String co = Util.get(map, codecs);
		if (co != null) 
		{
			String[] cs = co.split(",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cs.length; i++) 
			{
				if (cs[i].equals("102")) { continue; }
				if (sb.length() != 0) { sb.append(','); }
				sb.append(cs[i]);
			}
			map.put(codecs, new Node(codecs, sb.toString()));
		}
	}

	
	/**
	 * Reads the intent, loads the element tree, merges defaults in a fixed order, builds the
	 * widgets and wraps them with an OK button in a scrolling view. Any exception while loading or
	 * building is logged, and the form still shows what was built plus OK.
	 */
	private View createMainView()
	{
		firstLists = new HashMap<String, FormPriorityList>();
		Bundle extras = getIntent().getExtras();
		// With no flag given, the form comes from a plist file at INTENT_EXTRA_PATH.
		boolean plistFile = extras.getBoolean(INTENT_EXTRA_PLIST_FILE, true);	// default plist
		String path = extras.getString(INTENT_EXTRA_PATH);
		int providerIndex = extras.getInt(INTENT_EXTRA_PROVIDER_INDEX, -1);
	
		boolean editOnly = extras.getBoolean(INTENT_EXTRA_EDIT_ONLY, false);
		boolean newOnly = extras.getBoolean(INTENT_EXTRA_NEW_ONLY, false);
		mId = extras.getString(INTENT_EXTRA_ID);
		mId2 = extras.getString(INTENT_EXTRA_ID2);
		
		mElements = new ArrayList<FormElementGuiBase>();
		
		TableLayout layout = new TableLayout(this);
	
		try
		{	
			FormElement root;
			if (!plistFile)
			{
				// The account-tree path takes the whitelabel tree or the provider at index minus
				// one.
				Tree account;
				if (Settings.whitelabel)
				{
					account = Data.getWhitelableAccountTree();
				}
				else
				{
					account = Data.preconfiguredProvidersTree.getChildren().get(providerIndex - 1);
				}

				// Without an account tree, the form is an empty view with no OK button.
				if (account == null) { return new View(this); }
				mDefaultValues = new HashMap<String, Node>();
				Util.addPropsToDefaultValues(account, mDefaultValues);
				List<Tree> coreList = account.getFirstChild("core").getChildren();
				mHiddenValues = new HashMap<String, Node>();
				for (Iterator<Tree> i = coreList.iterator(); i.hasNext();)
				{
					Tree core = i.next();
					String name = core.getName();
					String full = core.toString();
					if ((name == null) || (full == null)) { continue; }
					mHiddenValues.put(name, new Node(full));
				}
				
				mAccount = account.toString();
				
				String editnew = null;
				// Selects the template for the conversion; edit-only takes precedence when both
				// flags are set.
				if (editOnly)
				{
					editnew = EDITACCOUNT;
				}
				else if (newOnly)
				{
					editnew = NEWACCOUNT;
				}
	
				root = Tree2FormElement.convertAccount(account, editnew);
			}
			else
			{
				HashMap<String, Node> map = (HashMap<String, Node>)extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
				// The plist path starts from the parent's map, or from an empty account when there
				// is none, and uses a bare account element as the template.
				mDefaultValues = (map == null) ? Util.convertMap(JNI.getEmptyAccount()) : map;
				mHiddenValues = new HashMap<String, Node>();
				mAccount = "<account/>";
				String xmlString = Util.readFile(path);
				Tree plist = new Tree();
				plist.load(xmlString);
				root = Tree2FormElement.convertPlist(plist);
				// The parsed tree is released once it has been converted to form elements.
				plist.delete();
			}
			
			// An existing account's stored values are merged into the defaults.
			if (mId != null)
			{
				String accountXml = JNI.getAccount(mId);
				Account account = new Account(accountXml);
				Account.add(mDefaultValues, account.mMap);
			}
			
			// Widget values saved by onStop, or nothing after requestClear, are merged next.
			Account.add(mDefaultValues, loadGuiValues());
			
			// A parent's map marks the form as a subactivity and is merged last.
			HashMap<String, Node> parentDefault = (HashMap<String, Node>)extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
			if (parentDefault == null)
			{
				mSubactivity = false;
			}
			else
			{
				mSubactivity = true;
				Account.add(mDefaultValues, parentDefault);
			}
			
			// disable iLBC in the codec lists, after the stored values are merged in
			if (mDefaultValues != null)
			{
				removeiLBC(mDefaultValues, "codecOrder");
				removeiLBC(mDefaultValues, "codecOrder3G");
			}
			fillView(layout, root, null);
		}
		catch (Exception e)
		{
			JNI.log2(e.toString());
		}
		
		// The OK button is added even when building failed, so the user can always leave the form.
		Button b = new Button(this);
		b.setText(getResources().getString(R.string.ok));
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				exitClick(false);
			}
		});
		layout.addView(b);
		
		// Nesting: ScrollView, then a LinearLayout giving 5-pixel margins, then the TableLayout
		// with the rows.
		ScrollView mainView = new ScrollView(this);
		LinearLayout marginL = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;
		lp.bottomMargin = 5;
		marginL.addView(layout, lp);
		mainView.addView(marginL);
		mainView.setBackgroundColor(getResources().getColor(R.color.form_bgcolor));
		
		// hide the second account fields if the second account is switched off
		if (Settings.secondAccountPrefix != null)
		{
			Map<String, Node> map = toMap();
			String onoff = Util.get(map, Settings.secondAccountPrefix + "on");
			if (onoff != null && onoff.equals("0"))
			{	
				changeVisibility(false);
			}
		}
		return mainView;
	}

	/**
	 * Makes the first enabled account the default; when none is enabled, the default is left as it
	 * is.
	 */
	private void makeFirstEnabledDefault() 
	{
		int[] enabledAccounts = JNI.getEnabledAccounts();
		if (enabledAccounts.length > 0) JNI.setDefaultAccountId(JNI.getAccountId(enabledAccounts[0]));
	}
	
	/**
	 * Saves the form as an account and returns true on success. A new account gets a generated id,
	 * which is cleared again on error so a retry regenerates it. For an existing account, a
	 * "template" value in the map replaces mAccount and turns on decoding. When the second-account
	 * prefix is set, the second account is created or updated while its switch is on, updated as
	 * disabled when it is off but already exists, and left alone otherwise. Errors show
	 * DIALOG_VALIDATION and return false.
	 */
	private boolean updateAccount(boolean disabled)
	{
		boolean newAccount = (mId == null);
		if (newAccount) { mId = Util.generateId(); }
		HashMap<String, Node> map = toMap();
		boolean decode = false;
		if (!newAccount) 
		{ 
			String template = Util.get(map, "template");
			if (template != null)
			{
				mAccount = template;
				decode = true;
			}
		}

		// accountManagement receives the map before the primary account is created.
		Settings.accountManagement.changeAccountSave(map);
		String error = JNI.createAccount(mAccount, map, mId, newAccount, decode, disabled, 
										 Settings.secondAccountPrefix == null || !Util.string2Boolean01(Util.get(map, Settings.secondAccountPrefix + "on")));
		if (error != null)
		{
			mLastValidationError = error;
			// The dialog is removed first because Android caches created dialogs, and it must be
			// rebuilt to show the new message.
			removeDialog(DIALOG_VALIDATION);
			showDialog(DIALOG_VALIDATION);
			if (newAccount) 
			{
				mId = null;
			}
			return false;
		}
		else
		{
			if (Settings.secondAccountPrefix != null)
			{
				boolean secondIsOn = Util.string2Boolean01(Util.get(map, Settings.secondAccountPrefix + "on"));
				boolean newSecondAccount = (mId2 == null);
				
				boolean update = false;
				boolean disabledSecond = false;
				if (secondIsOn)
				{
					if (newSecondAccount)
					{
						mId2 = Util.generateId();
						update = true;
					}
					else
					{
						update = true;
					}
				}
				else
				{
					if (!newSecondAccount)
					{
						update = true;
						disabledSecond = true;
					}
				}
				if (update)
				{
					// The second map is the primary map with prefixed keys copied to their
					// unprefixed names, plus the prefix key set to "1" and the configured
					// second-account title.
					HashMap<String, Node> secondMap = secondaryAccountMap(map);
					secondMap.put(Settings.secondAccountPrefix, new Node(Settings.secondAccountPrefix, "1"));
					secondMap.put("title", new Node("title", Settings.secondAccountName));	
					String secondError = JNI.createAccount(mAccount, secondMap, mId2, newSecondAccount, decode, disabledSecond, false);
				
					// An error for the second account is reported only when the primary is not
					// being disabled; otherwise the code goes on as if it had succeeded.
					if (secondError != null && !disabled)
					{
						mLastValidationError = secondError;
						removeDialog(DIALOG_VALIDATION);
						showDialog(DIALOG_VALIDATION);
						if (newSecondAccount) 
						{
							mId2 = null;
						}
						return false;
					}
					else
					{	
						// A second account that was just disabled gives up the default role to the
						// first enabled account.
						if (disabledSecond && JNI.getDefaultAccountId().equals(mId2)) 
						{
							makeFirstEnabledDefault();
						}
					}
				}
			}
			
			// a disabled account cannot stay default --> make the first enabled account default
			if (disabled && JNI.getDefaultAccountId().equals(mId)) 
			{
				makeFirstEnabledDefault();
			}
			
			// Stored data is persisted only after every createAccount call has succeeded.
			JNI.savePersistentData();
			return true;
		}
	}

	/**
	 * Writes each widget's value under its XML tag; put replaces what is already there, so widget
	 * values override.
	 */
	private void addGuiValuesToMap(HashMap<String, Node> map)
	{
		for(Iterator<FormElementGuiBase> i = mElements.iterator(); i.hasNext();)
		{
			FormElementGuiBase element = i.next();
			map.put(element.getXmlTag(), new Node(element.getXmlTag(), element.getValue()));
		}
	}
	
	/**
	 * commit writes the cleared file before createMainView reads it.
	 */
	private void clearGuiValues()
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();		
	}
	
	/**
	 * Stores the basic value of each widget under its tag; hidden values and defaults without a
	 * widget are not saved.
	 */
	private void saveGuiValues()
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		HashMap<String, Node> map = new HashMap<String, Node>();
		addGuiValuesToMap(map);
		for(Iterator<String> i = map.keySet().iterator(); i.hasNext();)
		{
			String key = i.next();
			editor.putString(key, map.get(key).getBasicValue());
		}		
		editor.commit();
	}
	
	/**
	 * Reads back everything saveGuiValues stored and converts it to the tag-to-Node form used for
	 * merging.
	 */
	private HashMap<String, Node> loadGuiValues()
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		HashMap<String, Object> map = (HashMap<String, Object>)prefs.getAll();
		return Util.convertMap(map);
	}
	
	/**
	 * hidden values + default values + form fields as a map tag -> node
	 */
	public HashMap<String, Node> toMap()
	{
		// The clone is shallow, so mHiddenValues stays unchanged; the defaults are laid on next
		// and the widget values last.
		HashMap<String, Node> r = (HashMap<String, Node>)mHiddenValues.clone();
		Account.add(r, mDefaultValues);
		addGuiValuesToMap(r);
		return r;
	}
	
	private HashMap<String, Node> secondaryAccountMap(Map<String, Node> primary)
	{
		if (Settings.secondAccountPrefix != null)
		{
			HashMap<String, Node> r = new HashMap<String, Node>(primary);
			Iterator<String> i = r.keySet().iterator();
			int prefLen = Settings.secondAccountPrefix.length();
			HashMap<String, Node> extra = new HashMap<String, Node>();
			while(i.hasNext())
			{
				String key = i.next();
				int keyLen = key.length(); 
				if ((keyLen >= prefLen) && key.substring(0, prefLen).equals(Settings.secondAccountPrefix))
				{
					extra.put(key.substring(prefLen, keyLen), r.get(key));
				}
			}
			r.putAll(extra);
			return r;
		}
		return null;
	}
	
	/**
	 * Serialises the merged form values; a FormValidatorException from Account.map2Xml passes
	 * through to the caller.
	 */
	public String toXml() throws FormValidatorException 
	{
		return Account.map2Xml(toMap());
	}
	
	/**
	 * The result defaults to RESULT_OK until exitClick replaces it. The title feature must be
	 * requested before setContentView, and the clear has to come before createMainView so
	 * loadGuiValues reads an empty store.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (requestClearSet)
		{
			clearGuiValues();
			requestClearSet = false;
		}
		
		setContentView(createMainView());		
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The delete dialog removes mId, moves the default role when the deleted account held it,
		// persists and closes the form. The validation dialog shows mLastValidationError with only
		// an OK button.
		switch (id)
		{
			case (DIALOG_DELETE):
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
						getResources().getString(R.string.question)).setMessage(
						getResources().getString(R.string.delete_account)).setPositiveButton(
						getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								boolean makeDafault = JNI.getDefaultAccountId().equals(mId);
								JNI.deleteAccount(mId);
								if (makeDafault)
								{
									makeFirstEnabledDefault();
								}
								JNI.savePersistentData();
								FormActivityBase.this.finish();
							}
						}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// do nothing
							}
						}).create();
				return alertDialog;
			}
			
			case (DIALOG_VALIDATION):
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).
					setTitle( getResources().getString(R.string.validation_error)).
					setMessage(mLastValidationError).
					setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
				return alertDialog;				
			}
		}
		return null;
	}

	/**
	 * Runs on every stop, so the next form built merges these widget values into its defaults
	 * unless requestClear is called first.
	 */
	public void onStop()
	{
		saveGuiValues();
		super.onStop();
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * A menu appears only when INTENT_EXTRA_MENU is set; INTENT_EXTRA_MENU_ENABLED then chooses
	 * the enabled or disabled variant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;
		Bundle b = getIntent().getExtras();
		if (b != null && b.getBoolean(INTENT_EXTRA_MENU, false))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( (b.getBoolean(INTENT_EXTRA_MENU_ENABLED, false)) ? R.menu.account_menu_enabled :  R.menu.account_menu_disabled, menu);
			result = true;
		}
		else
		{
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Disable and enable save the account with that state and close only on success; delete
		// asks for confirmation first.
		switch(item.getItemId())
		{

			case R.id.menu_account_disable:
				// On a validation error the form stays with the dialog.
				if (updateAccount(true)) finish();
				return true;
			case R.id.menu_account_enable:
				if (updateAccount(false)) finish();
				return true;
			case R.id.menu_account_delete:
				showDialog(DIALOG_DELETE);
				return true;
				
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Closes the form when the user returns from the login dialog started by the
		// embedded-browser button.
		if (mExitOnResume)
			finish();
	}

	/**
	 * Static so it can be called before the form exists; the next form created clears the saved
	 * widget values.
	 */
	public static void requestClear()
	{
		requestClearSet = true;
	}

	
}

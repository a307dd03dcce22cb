/*
 * Chooser for the kind of new account: a fixed generic row, then one row per preconfigured
 * provider. The provider list is downloaded once in the background, and its icons are fetched and
 * cached by URL. The parsed tree and the provider list are kept in Data, so later openings build
 * the rows at once. Every row finishes the screen with its index as the result code.
 */
package cz.dorvezo.softphone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.ali.AliAsyncTask;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.config.Data;
import cz.dorvezo.config.PreconfiguredProvider;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists a generic SIP account and the preconfigured providers. The result code is the chosen
 * row: 0 generic, n > 0 the n-th provider; negative (the default) opens nothing.
 */
public class NewAccountListActivity extends SoftphoneActivity {
	/**
	 * Address of the provider list: a root element whose children are provider account trees with
	 * attributes title and icon (the icon's URL).
	 */
	public static final String PROVIDERS_URL = "http://providers.vendor.example/api/accounts";
	/**
	 * Mutable so tests can point it elsewhere; AppTestCase puts it back to PROVIDERS_URL before
	 * each test.
	 */
	public static String providersUrl = PROVIDERS_URL;

	/**
	 * Pixel height that loadAndScaleImage scales each provider icon to.
	 */
	private static final int ICON_HEIGHT = 32;

	private TableLayout mTable;
	private TextView mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.providers);
		// RESULT_CANCELED is 0, which SipAccountsActivity reads as the generic form.
		setResult(RESULT_OK);
		mTable = (TableLayout) findViewById(R.id.providers_table);
		addRow(getResources().getDrawable(R.drawable.generic), getResources().getString(R.string.new_sip_account), 0);
		// A list stored by an earlier successful download skips the network and the loading text.
		if (Data.preconfiguredProviders != null) {
			addProviderRows();
			return;
		}
		mLoading = new TextView(this);
		mLoading.setText(R.string.loading_account_types);
		mTable.addView(mLoading);
		new AliAsyncTask<Void, Void, Tree>() {
			// Filled in doInBackground and read only in onPostExecute, after the background work
			// has finished.
			private List<PreconfiguredProvider> mProviders = new ArrayList<PreconfiguredProvider>();

			@Override
			protected Tree doInBackground(Void... params) {
				Tree tree = new Tree();
				if (!tree.loadFromUrl(providersUrl)) return null;
				for (Iterator<Tree> i = tree.getChildren().iterator(); i.hasNext();) {
					Tree t = i.next();
					PreconfiguredProvider p = new PreconfiguredProvider();
					p.mTitle = t.getAttributes().get("title");
					p.mIconUrl = t.getAttributes().get("icon");
					// Icons are looked up in Data by URL first; a provider without an icon
					// attribute keeps a null icon, and its row shows an empty image.
					p.mIcon = (p.mIconUrl == null) ? null : Data.getPreconfiguredIcon(p.mIconUrl);
					if (p.mIconUrl != null && p.mIcon == null) {
						try {
							p.mIcon = Util.loadAndScaleImage(p.mIconUrl, ICON_HEIGHT, false);
							Data.addPreconfiguredIcon(p.mIconUrl, p.mIcon);
						} catch (Exception e) {
							// A failed download or decode leaves the icon null; the provider still
							// gets its row, and nothing is cached for that URL, so a later load
							// tries again.
							JNI.log2("NewAccountListActivity " + e.toString());
						}
					}
					mProviders.add(p);
				}
				return tree;
			}

			@Override
			protected void onPostExecute(Tree tree) {
				// Download or parse failed: the loading text turns into the error text and Data
				// stays empty, so the next opening of this screen downloads again.
				if (tree == null) {
					mLoading.setText(R.string.can_not_read_providers);
					return;
				}
				mTable.removeView(mLoading);
				Data.preconfiguredProvidersTree = tree;
				// addProviderRows reads the list back from Data, which is why it is stored before
				// that call.
				Data.preconfiguredProviders = mProviders;
				addProviderRows();
			}
		}.execute();
	}

	private void addProviderRows() {
		for (int i = 0; i < Data.preconfiguredProviders.size(); i++) {
			PreconfiguredProvider p = Data.preconfiguredProviders.get(i);
			// Rows are numbered from 1 because 0 is the generic row; for example, the third
			// provider ends the screen with result 3.
			addRow(p.mIcon, p.mTitle, i + 1);
		}
	}

	/**
	 * A row with the icon and title; a tap ends the list with the given result.
	 */
	private void addRow(Drawable icon, String title, final int result) {
		TableRow row = new TableRow(this);
		ImageView image = new ImageView(this);
		image.setImageDrawable(icon);
		row.addView(image);
		TextView text = new TextView(this);
		text.setText(title);
		text.setTextSize(18);
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		// Gap in pixels between the icon and the title.
		lp.leftMargin = 10;
		row.addView(text, lp);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(result);
				finish();
			}
		});
		mTable.addView(row);
	}
}

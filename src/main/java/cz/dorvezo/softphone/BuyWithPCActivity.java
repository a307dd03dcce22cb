/*
 * Shows a static page: it asks for no title bar before setting the layout, then fills two text
 * views with the shop address constant and the license code.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Shows the shop's address and this installation's code, to buy the add-on from a computer.
 */
public class BuyWithPCActivity extends SoftphoneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy_with_pc);
		setTextViewString(R.id.buy_with_pc_url, Shop.SHOP_URL);
		setTextViewString(R.id.buy_with_pc_code, Util.getLicense());
	}
}

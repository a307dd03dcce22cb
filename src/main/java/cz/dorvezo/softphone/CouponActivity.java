package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Coupons: opened by SettingsActivity when a form ends with FormActivityBase.RESULT_COUPONS.
 */
public class CouponActivity extends SoftphoneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupons);
	}
}

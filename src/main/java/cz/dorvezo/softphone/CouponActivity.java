/*
 * Swaps layouts within one activity: first the list, then after a tap the g729 details. The
 * details show the lock state and, while the add-on is not enabled, the button that opens the code
 * dialog. The entered code goes to Shop.activateCoupon; its main-thread callback maps the HTTP
 * status to a message in mResult, enables the add-on and redraws on success, and then shows the
 * result dialog. The managed dialogs are built once in onCreateDialog, and onPrepareDialog
 * refreshes the result text each time it is shown.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Coupons: opened by SettingsActivity when a form ends with FormActivityBase.RESULT_COUPONS. Lists
 * the add-ons a coupon can activate; the details of one take a coupon code, which the shop checks.
 */
public class CouponActivity extends SoftphoneActivity {
	private static final int CODE_DIALOG = 1;
	private static final int RESULT_DIALOG = 2;

	/**
	 * String resource id of the latest coupon result; the callback writes it before showing
	 * RESULT_DIALOG, and onPrepareDialog reads it.
	 */
	private int mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupons);
		findViewById(R.id.coupons_g729).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetails();
			}
		});
	}

	private void showDetails() {
		// Replaces the list layout, so the back key then finishes the activity instead of bringing
		// the list back.
		setContentView(R.layout.coupondetails);
		boolean enabled = JNI.isAddonEnabled(JNI.getG729AddonId());
		setTextViewString(R.id.coupondetails_title, R.string.g729);
		setTextViewString(R.id.coupondetails_description, R.string.g729_description);
		((ImageView)findViewById(R.id.coupondetails_enabled)).setImageResource(enabled ? R.drawable.unlocked : R.drawable.locked);
		// Only the enabled case hides the buy layout; because the details layout is inflated
		// afresh on every call, no hidden state carries over.
		if (enabled)
			findViewById(R.id.coupondetails_buy_layout).setVisibility(LinearLayout.GONE);
		findViewById(R.id.coupondetails_buy_android).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(CODE_DIALOG);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == CODE_DIALOG) {
			final EditText code = new EditText(this);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.coupon_code)
				.setMessage(R.string.enter_coupon_code)
				.setView(code)
				.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The trimmed text is sent as it is, so an empty code still goes to the
						// server.
						Shop.activateCoupon(JNI.getG729AddonId(), code.getText().toString().trim(), new HttpsCallback() {
							public void onResponse(int httpCode, String response) {
								// On 200 the add-on is marked enabled before showDetails, so the
								// redrawn details show it unlocked and without the buy section.
								if (httpCode == 200) {
									JNI.setAddonEnabled(JNI.getG729AddonId(), true);
									showDetails();
								}
								// For example 409 maps to coupon_in_use, while 0 from a failed
								// request, or any status not listed, maps to unknown_error.
								mResult = httpCode == 200 ? R.string.coupon_activated : httpCode == 404 ? R.string.invalid_coupon_code
										: httpCode == 409 ? R.string.coupon_in_use : R.string.unknown_error;
								// showDialog reuses the dialog built on first use, and
								// onPrepareDialog sets its message each time.
								showDialog(RESULT_DIALOG);
							}
						});
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		}
		if (id == RESULT_DIALOG) {
			// Built with an empty message so the dialog has a message view that onPrepareDialog
			// can fill later.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.result)
				.setMessage("")
				.setPositiveButton(R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show, so each activation shows its own result rather than the first
		// one.
		if (id == RESULT_DIALOG)
			((AlertDialog)dialog).setMessage(getString(mResult));
	}
}

/*
 * Shows one add-on's details from the intent extras: its title, its description, and a locked or
 * unlocked image chosen by the ENABLED flag. When the add-on is already enabled, the buy section
 * is hidden. Otherwise one button starts a purchase in the browser and another opens the
 * buy-with-PC screen.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class AddOnDetailsActivity extends SoftphoneActivity
{
	/**
	 * Keys for the intent extras the caller fills in. AddOnsActivity sets all four, but this
	 * screen reads only TITLE, DESCRIPTION and ENABLED.
	 */
	public static final String TITLE = "TITLE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String ENABLED = "ENABLED";
	public static final String NAME = "NAME";

	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView( R.layout.addondetails );
		
		TextView title = (TextView)findViewById( R.id.addondetails_title );
		TextView description = (TextView)findViewById( R.id.addondetails_description );
		ImageView enabled = (ImageView)findViewById( R.id.addondetails_enabled );
		
		Bundle extras = getIntent().getExtras();
		
		// A missing ENABLED extra counts as not enabled, so the lock image and the buy options are
		// shown.
		boolean bEnabled = extras.getBoolean( ENABLED, false);
		
		enabled.setImageResource( bEnabled?R.drawable.unlocked:R.drawable.locked );
		
		title.setText( extras.getString( TITLE ) );
		description.setText( extras.getString( DESCRIPTION ) );
		
		LinearLayout buy_layout = (LinearLayout)findViewById( R.id.addondetails_buy_layout );

		if( bEnabled )
			buy_layout.setVisibility( LinearLayout.GONE );

		Button buy_android = (Button)findViewById( R.id.addondetails_buy_android );
		buy_android.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The browser purchase passes the G729 add-on id from the native layer; the NAME
				// extra is not consulted here.
				Shop.buyWithBrowser( JNI.getG729AddonId(), AddOnDetailsActivity.this );
			}	
		} );

		setStartActivityButton( R.id.addondetails_buy_pc, BuyWithPCActivity.class );
	}
}

/*
 * Builds the about screen. After the layout is inflated, text views get a clickable home-page
 * link, the installed package's version name, the Android release, the device model and the
 * license code, each after a localized label. Two buttons switch between a normal panel and a
 * credits panel by showing one and hiding the other, so only one panel is visible at a time. The
 * two layout fields are kept so those click handlers can reach both panels.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class AboutActivity extends SoftphoneActivity{
	LinearLayout mNormalLayout;
	LinearLayout mCreditsLayout;
	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView; the framework rejects it
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about);
		
		mNormalLayout = (LinearLayout) findViewById( R.id.about_normal_layout );
		mCreditsLayout = (LinearLayout) findViewById( R.id.about_credits_layout );

		TextView link = (TextView) findViewById(R.id.about_link);
		// The HTML only styles the text as a link. The click listener below opens the page by
		// firing an ACTION_VIEW intent for the same address.
		link.setText( Html.fromHtml("<A HREF=\"http://www.softphone-vendor.example\">http://www.softphone-vendor.example</A>") );
		link.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.softphone-vendor.example"));
					startActivity(myIntent);
				}
			}
		);
		
		// Looks up this app's own package info to read versionName. If the lookup throws
		// NameNotFoundException, the version view keeps whatever text the layout gave it.
		try
		{
			String thisPackage = getPackageName();
			PackageManager pack_manager = getPackageManager();
			PackageInfo package_info = pack_manager.getPackageInfo(thisPackage, 0);
			
			TextView version = (TextView) findViewById(R.id.about_version);
			version.setText( getResources().getString(R.string.program_version) + " " + package_info.versionName );
		}
		catch (PackageManager.NameNotFoundException ne)
		{
		}
		
		TextView android_version = (TextView) findViewById(R.id.about_android_version);
		
		// These three views are null-checked, so a layout may leave them out; the link, version
		// and button views are assumed to be present.
		if( android_version != null )
			android_version.setText( getResources().getString(R.string.android_version) + " " + android.os.Build.VERSION.RELEASE );
		
		TextView model = (TextView) findViewById(R.id.about_model);
		
		if( model != null )
			model.setText( getResources().getString(R.string.model_number) + " " + android.os.Build.MODEL );
		

		TextView code = (TextView)findViewById( R.id.about_code );
		
		if( code != null )
			code.setText( getResources().getString(R.string.license_code) + " " + Util.getLicense() );

		Button about_credits = (Button)findViewById( R.id.about_credits );
		Button about_normal = (Button)findViewById( R.id.about_normal );
		
		about_credits.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mCreditsLayout.setVisibility( LinearLayout.VISIBLE );
				mNormalLayout.setVisibility( LinearLayout.GONE );
			}
		});

		about_normal.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mNormalLayout.setVisibility( LinearLayout.VISIBLE );
				mCreditsLayout.setVisibility( LinearLayout.GONE );
			}
		});
	}
}

/*
 * Lists the add-ons: one G729 button that opens AddOnDetailsActivity with the add-on's enabled
 * state, localized title and description. restore() reconciles purchases with the shop server and
 * writes the result into the native enabled flag. It runs both when the restore button is tapped
 * and when the activity is destroyed.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopAllAppsCheckListener;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.ArrayList;
import java.util.List;

public class AddOnsActivity extends SoftphoneActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView( R.layout.addons );
		
		Button g729 = (Button)findViewById( R.id.addons_g729 );
		g729.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String addon = JNI.getG729AddonId();
				
				Intent intent = new Intent();
				intent.setClass( AddOnsActivity.this, AddOnDetailsActivity.class );
				intent.putExtra( AddOnDetailsActivity.ENABLED, JNI.isAddonEnabled(addon) );
				intent.putExtra( AddOnDetailsActivity.TITLE, getResources().getString( R.string.g729 ).toString() );
				intent.putExtra( "NAME", addon );
				intent.putExtra( AddOnDetailsActivity.DESCRIPTION, getResources().getString( R.string.g729_description ).toString() );
				startActivity(intent);	
			}	
		}); 
		
		Button restore = (Button)findViewById( R.id.addons_restore );
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restore();
			}	
		}); 
	}
	
	@Override
	protected void onDestroy()
	{
		// Runs the server check every time this screen is destroyed, not only when the user asks
		// for a restore.
		restore();
		super.onDestroy();
	}
	
	private void restore()
	{
		List<String> all_apps = new ArrayList<String>();
		
		// The shop key is the application id and the add-on id joined by a dot, so the list sent
		// to the server holds exactly one entry.
		all_apps.add( JNI.getApplicationId() + "." + JNI.getG729AddonId() );
		
		Shop.checkAllServer( all_apps, new ShopAllAppsCheckListener()
			{
				public void onCheckServerResult( List<String> bought, List<String> notBought)
				{
					// A null list means the check gave no usable answer, so the current enabled
					// flag is left unchanged. Otherwise the add-on is enabled exactly when the
					// bought list is non-empty.
					if( (bought==null) || (notBought==null) )
						return;
					
					//all of the apps that were bought (there shall be only one)
					JNI.setAddonEnabled( JNI.getG729AddonId(), !bought.isEmpty() );
				}
			}
		);
	}
	
}

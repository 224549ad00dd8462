/*
 * Main activity: it hosts two tabs, a wizard fragment and a classic fragment, shows a banner ad
 * below them and offers an About menu entry. Key presses and the About dialog both go to whichever
 * of the two fragments it finds by the tags "wizard" and "classic". Those lookups work only while
 * the tags match the ones given to addTab.
 */
package com.ixrevo.ID3Fixer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.lang.reflect.Field;

public class ID3FixerMain extends FragmentActivity {
	private final static String TAG = "ID3Fixer";
	private Context mContext = null;
	private FragmentTabHost mTabHost = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tab);
		
		mContext = this;

		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must come before addTab; each tab's fragment is placed in the R.id.realtabcontent
		// container under its tab spec tag as fragment tag.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("wizard").setIndicator(getString(R.string.mode_wizard)),
				WizardFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("classic").setIndicator(getString(R.string.mode_classic)),
				ClassicFragment.class, null);
		if (mTabHost.getTabWidget() != null) mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		
        // Clear ViewConfiguration.sHasPermanentMenuKey through reflection; failures are ignored
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				// The static field is written through the instance; with it false,
				// hasPermanentMenuKey() reports no hardware menu key. Any failure leaves the flag
				// as it was.
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.outerlayout);
		AdView adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		layout.addView(adView);		
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = true;
		WizardFragment wizardFragment =
			(WizardFragment) getSupportFragmentManager().
			findFragmentByTag("wizard");
		ClassicFragment classicFragment =
			(ClassicFragment) getSupportFragmentManager().
				findFragmentByTag("classic");
		// A visible fragment sees the key first; only when it returns false does the next check or
		// the default handling run.
		if (wizardFragment != null && wizardFragment.isVisible()) {
			Log.d(TAG, "pass key event to wiardFragment");
			if (wizardFragment.onKeyDown(keyCode, event)) {
				return handled;
			}
		}
		if (classicFragment != null && classicFragment.isVisible()) {
			Log.d(TAG, "pass key event to classicFragment");
			if (classicFragment.onKeyDown(keyCode, event)) {
				return handled;
			}
		}
        handled = super.onKeyDown(keyCode, event);
        return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and re-inflated each time it is prepared, so items never pile up.
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int item_id = item.getItemId();
		switch (item_id) {
    		case R.id.menu_about:
    			final String version_name = mContext.getString(R.string.version_name);
    			// The about text carries a "$VERSION_NAME" marker, which is replaced by the
    			// version_name string.
    			String about_string = mContext.getString(R.string.about_details).
    				replace("$VERSION_NAME", version_name);
    			MyDialogFragment dialogFrag = MyDialogFragment.newMessageDialog(R.string.hint, about_string);
    			if (dialogFrag != null) {
    				WizardFragment wizardFragment =
    					(WizardFragment) getSupportFragmentManager().
    					findFragmentByTag("wizard");
    				ClassicFragment classicFragment =
    					(ClassicFragment) getSupportFragmentManager().
    						findFragmentByTag("classic");
    				// The dialog needs a fragment attached to an activity to reach a fragment
    				// manager; the wizard fragment is tried first.
    				if (wizardFragment != null) dialogFrag.show(wizardFragment);
    				else if (classicFragment != null) dialogFrag.show(classicFragment);
    				else Log.w(TAG, "Could not find any fragment to show dialog");
    			}

    			// The About item counts as handled even when no fragment was found; any other item
    			// returns false.
    			handled = true;
    			break;
    	}
		return handled;
	}
}

// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members
// that ID3FixerMain uses. It shows no ad and calls nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}
}

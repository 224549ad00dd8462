// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members
// that ID3FixerMain uses. It shows no ad and calls nothing.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}

// Stand-in for the ad network's ad sizes: the banner only.
package com.google.ads;

public class AdSize {
	static public final AdSize BANNER = new AdSize();
}

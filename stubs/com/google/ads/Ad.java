// Stand-in for the AdMob SDK (not rebuilt here): an ad that has loaded.
package com.google.ads;

public interface Ad
{
}

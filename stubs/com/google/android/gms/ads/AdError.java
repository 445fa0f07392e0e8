// Stand-in for Google Mobile Ads (not served by any registry here): an ad error.
package com.google.android.gms.ads;

public class AdError {
}

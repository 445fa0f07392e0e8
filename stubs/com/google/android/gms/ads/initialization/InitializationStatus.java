// Stand-in for Google Mobile Ads (not served by any registry here): the state after initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

// Stand-in for Google Mobile Ads (served only from Google's own repository): ad event listener.
package com.google.android.gms.ads;

public class AdListener {
}

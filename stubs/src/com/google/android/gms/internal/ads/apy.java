// Stand-in for the ads client API of Google Mobile Ads (shrunk name apy).
package com.google.android.gms.internal.ads;

public final class apy {
}

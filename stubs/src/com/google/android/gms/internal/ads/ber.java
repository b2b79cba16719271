// Stand-in for the mediation adapter creator of Google Mobile Ads (shrunk name ber).
package com.google.android.gms.internal.ads;

public final class ber {
}

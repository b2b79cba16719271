// Stand-in for the object wrapper of Google Play services (shrunk name b).
package com.google.android.gms.b;

public final class b {
    public final Object object;

    private b(Object object) {
        this.object = object;
    }

    public static b a(Object object) {
        return new b(object);
    }
}

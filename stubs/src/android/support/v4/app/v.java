// Stand-in for the notification class of the Android support library (shrunk name v; c is its
// builder). It hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class v {
    public static final class c {
        private final Notification.Builder builder;
        private int flags;
        /** The content intent. */
        public PendingIntent f;

        @SuppressWarnings("deprecation")
        public c(Context context, byte unused) {
            builder = new Notification.Builder(context);
        }

        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public c a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        /** Sets notification flags, such as Notification.FLAG_ONGOING_EVENT. */
        public void b(int flag) {
            flags |= flag;
        }

        public Notification b() {
            builder.setContentIntent(f);
            Notification notification = builder.build();
            notification.flags |= flags;
            return notification;
        }
    }
}

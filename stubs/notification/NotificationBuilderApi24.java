// Stand-in for AndroidX Core's NotificationCompatBuilder.Api24Impl (not served as a jar): the
// Notification.Builder calls NotificationCompat.Builder.build() makes from API 24 on.
package notification;

import android.app.Notification;

public final class NotificationBuilderApi24 {
    private NotificationBuilderApi24() {
    }

    public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        return builder.setRemoteInputHistory(history);
    }
}

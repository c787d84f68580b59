// Stand-in for AndroidX Core's NotificationCompatBuilder.Api29Impl (not served as a jar): the
// Notification.Builder calls NotificationCompat.Builder.build() makes from API 29 on.
package notification;

import android.app.Notification;

public final class NotificationBuilderApi29 {
    private NotificationBuilderApi29() {
    }

    public static Notification.Builder setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        return builder.setBubbleMetadata(data);
    }
}

// Stand-in for AndroidX Core's NotificationCompatBuilder.Api23Impl (not served as a jar): the
// Notification.Builder calls NotificationCompat.Builder.build() makes from API 23 on.
package notification;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class NotificationBuilderApi23 {
    private NotificationBuilderApi23() {
    }

    public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}

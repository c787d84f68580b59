// Stand-in for AndroidX Core's NotificationCompatBuilder.Api20Impl (not served as a jar): the
// Notification.Builder calls NotificationCompat.Builder.build() makes from API 20 on.
package notification;

import android.app.Notification;

public final class NotificationBuilderApi20 {
    private NotificationBuilderApi20() {
    }

    public static Notification.Builder setLocalOnly(Notification.Builder builder, boolean localOnly) {
        return builder.setLocalOnly(localOnly);
    }

    public static Notification.Builder setGroup(Notification.Builder builder, String groupKey) {
        return builder.setGroup(groupKey);
    }

    public static Notification.Builder setSortKey(Notification.Builder builder, String sortKey) {
        return builder.setSortKey(sortKey);
    }

    public static Notification.Builder setGroupSummary(Notification.Builder builder, boolean isGroupSummary) {
        return builder.setGroupSummary(isGroupSummary);
    }
}

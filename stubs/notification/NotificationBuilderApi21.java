// Stand-in for AndroidX Core's NotificationCompatBuilder.Api21Impl (not served as a jar): the
// Notification.Builder calls NotificationCompat.Builder.build() makes from API 21 on.
package notification;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationBuilderApi21 {
    private NotificationBuilderApi21() {
    }

    public static Notification.Builder setCategory(Notification.Builder builder, String category) {
        return builder.setCategory(category);
    }

    public static Notification.Builder setColor(Notification.Builder builder, int argb) {
        return builder.setColor(argb);
    }

    public static Notification.Builder setVisibility(Notification.Builder builder, int visibility) {
        return builder.setVisibility(visibility);
    }

    public static Notification.Builder setPublicVersion(Notification.Builder builder, Notification publicVersion) {
        return builder.setPublicVersion(publicVersion);
    }

    public static Notification.Builder setSound(Notification.Builder builder, Uri sound, AudioAttributes audioAttributes) {
        return builder.setSound(sound, audioAttributes);
    }

    public static Notification.Builder addPerson(Notification.Builder builder, String personUri) {
        return builder.addPerson(personUri);
    }
}

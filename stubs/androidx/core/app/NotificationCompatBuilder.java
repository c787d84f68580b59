// Stand-in for AndroidX Core's NotificationCompatBuilder (not served as a jar): only its ApiNNImpl
// helpers, the Notification.Builder calls NotificationCompat.Builder.build() makes from each API
// level on.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationCompatBuilder {
    /**
     * This stub cannot be constructed and only wraps single Notification.Builder calls. AndroidX
     * constructs NotificationCompatBuilder from a NotificationCompat.Builder to produce the
     * Notification.
     */
    private NotificationCompatBuilder() {
    }

    // Api20Impl: the calls from API 20 on.
    public static final class Api20Impl {
        private Api20Impl() {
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

    // Api21Impl: the calls from API 21 on.
    public static final class Api21Impl {
        private Api21Impl() {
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

    // Api23Impl: the calls from API 23 on.
    public static final class Api23Impl {
        private Api23Impl() {
        }

        public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
            return builder.setLargeIcon(icon);
        }
    }

    // Api24Impl: the calls from API 24 on.
    public static final class Api24Impl {
        private Api24Impl() {
        }

        public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
            return builder.setRemoteInputHistory(history);
        }
    }

    // Api26Impl: the calls from API 26 on.
    public static final class Api26Impl {
        private Api26Impl() {
        }

        public static Notification.Builder createBuilder(Context context, String channelId) {
            return new Notification.Builder(context, channelId);
        }

        public static Notification.Builder setBadgeIconType(Notification.Builder builder, int icon) {
            return builder.setBadgeIconType(icon);
        }

        public static Notification.Builder setSettingsText(Notification.Builder builder, CharSequence text) {
            return builder.setSettingsText(text);
        }

        public static Notification.Builder setShortcutId(Notification.Builder builder, String shortcutId) {
            return builder.setShortcutId(shortcutId);
        }

        public static Notification.Builder setTimeoutAfter(Notification.Builder builder, long durationMs) {
            return builder.setTimeoutAfter(durationMs);
        }

        public static Notification.Builder setGroupAlertBehavior(Notification.Builder builder, int behavior) {
            return builder.setGroupAlertBehavior(behavior);
        }
    }

    // Api29Impl: the calls from API 29 on.
    public static final class Api29Impl {
        private Api29Impl() {
        }

        public static Notification.Builder setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
            return builder.setAllowSystemGeneratedContextualActions(allowed);
        }

        public static Notification.Builder setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
            return builder.setBubbleMetadata(data);
        }
    }
}

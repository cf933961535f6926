/*
 * Ties AppMediaPlayer instances to a media-style notification and a MediaSession.
 * initNotificationsManager must run before createMediaPlayer for a player to be attached. Only
 * then is the player set on the PlayerNotificationManager, kept as the current player and given a
 * session. When that player is released, its listener detaches it from the notification and
 * releases the session. The notification's title and text come from the current player, and
 * tapping it opens an activity through CommonNotificationsManager.
 */
package org.renvaren.app.android.common.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerNotificationManager;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.lib.common.AppDefinition;

public class MediaPlayerManager {
    private final AppDefinition mApp;
    private PlayerNotificationManager mPlayerNotificationManager;
    /**
     * The one player shown in the notification. A later createMediaPlayer replaces it, after which
     * releasing the older player no longer touches the notification.
     */
    private AppMediaPlayer mPlayer;
    private MediaNotificationListener mListener;
    private CommonNotificationsManager mNotificationsManager;
    private MediaSession mMediaSession;

    public MediaPlayerManager(AppDefinition app) {
        mApp = app;
    }

    @UnstableApi
    public AppMediaPlayer createMediaPlayer(Context context) {
        AppMediaPlayer player = new AppMediaPlayer(context);
        if (mPlayerNotificationManager != null) {
            mPlayerNotificationManager.setPlayer(player.getExoPlayer());
            mPlayer = player;
            createMediaSession(context, player);
        }
        // The listener is attached even without a notification manager. Comparing with mPlayer
        // ensures that only releasing the current player clears the notification and the session.
        player.setMediaPlayerListener(new MediaPlayerListener() {
            @UnstableApi @Override
            public void onReleasingPlayer(AppMediaPlayer player) {
                if (mPlayerNotificationManager != null) {
                    if (mPlayer == player) {
                        mPlayerNotificationManager.setPlayer(null);
                        mPlayer = null;
                        releaseSession();
                    }
                }
            }
        });
        return player;
    }
    private void createMediaSession(Context context, AppMediaPlayer player) {
        // Only one session is kept, so the previous one is released before a session is built for
        // the new player.
        releaseSession();
        mMediaSession = new MediaSession.Builder(context, player.getExoPlayer()).build();
    }
    private void releaseSession() {
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }

    public void onButtonPressedOnNotification(String buttonLabel) {
        if (mListener != null) {
            mListener.onButtonPressed(buttonLabel);
        }
    }

    @UnstableApi
    public void initNotificationsManager(Context context, CommonNotificationsManager notificationsManager) {
        // Uses the fixed notification id 1 and the channel id "channel-media-player".
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(context, 1, "channel-media-player");
        mNotificationsManager = notificationsManager;

        builder.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
            @NotNull
            @Override
            public CharSequence getCurrentContentTitle(@NotNull Player player) {
                return getPlayerContentTitle();
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(@NotNull Player player) {
                Map<String, String> intentArgs = new HashMap<>();
                intentArgs.put("notification-action", "notification-action-listen");
                // Tapping the notification opens the activity with notification-action set to
                // notification-action-listen.
                return mNotificationsManager.createPendingIntentToOpenActivity(intentArgs, 300);
            }

            @Nullable
            @Override
            public CharSequence getCurrentContentText(@NotNull Player player) {
                return getPlayerContentText();
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(@NotNull Player player, @NotNull PlayerNotificationManager.BitmapCallback callback) {
                // The icon is returned directly from CommonNotificationsManager, and the
                // BitmapCallback is not used.
                return mNotificationsManager.getLargeIconBitmap();
            }
        });
        PlayerNotificationManager notificationManager = builder.build();
        // Hides the previous-track button in the notification.
        notificationManager.setUsePreviousAction(false);
        mPlayerNotificationManager = notificationManager;
    }

    public MediaNotificationListener getListener() {
        return mListener;
    }

    public void setListener(MediaNotificationListener listener) {
        mListener = listener;
    }

    /**
     * Null when no player is attached, which is always the case if initNotificationsManager was
     * never called.
     */
    public String getPlayerContentTitle() {
        return mPlayer != null ? mPlayer.getContentTitle() : null;
    }

    public String getPlayerContentText() {
        return mPlayer != null ? mPlayer.getContentText() : null;
    }
}

/*
 * Connects AppMediaPlayer instances to a Media3 player notification and media session.
 * initNotificationsManager must run before createMediaPlayer for a new player to be attached to
 * the notification and given a session. Players created earlier stay unattached, and their release
 * listener does nothing. Only the most recently attached player is tracked; releasing it detaches
 * the notification and releases the session. The notification's title and text are read from that
 * player, and notification button presses are forwarded to the registered listener.
 */
package org.renvaren.app.android.common.media;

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

public class MediaPlayerManager
{
    private final AppDefinition mApp;
    /**
     * The player currently shown on the notification; null before any is attached or after it is
     * released.
     */
    private AppMediaPlayer mPlayer;
    private MediaNotificationListener mListener;
    private PlayerNotificationManager mPlayerNotificationManager;
    private CommonNotificationsManager mNotificationsManager;
    private MediaSession mMediaSession;


    public MediaPlayerManager(AppDefinition app)
    {
        mApp = app;
    }

    @UnstableApi
    public AppMediaPlayer createMediaPlayer(Context context)
    {
        AppMediaPlayer mediaPlayer = new AppMediaPlayer(context);
        // Each newly created player replaces the previous one on the notification, and
        // createMediaSession releases the previous session first.
        if (mPlayerNotificationManager != null)
        {
            mPlayerNotificationManager.setPlayer(mediaPlayer.getExoPlayer());
            mPlayer = mediaPlayer;
            createMediaSession(context, mediaPlayer);
        }
        mediaPlayer.setMediaPlayerListener(new MediaPlayerListener()
        {
            @UnstableApi
            @Override
            public void onReleasingPlayer(AppMediaPlayer mediaPlayer)
            {
                if (mPlayerNotificationManager != null)
                {
                    // The identity check keeps the release of an older, already replaced player
                    // from detaching the current one.
                    if (mPlayer == mediaPlayer)
                    {
                        mPlayerNotificationManager.setPlayer(null);
                        mPlayer = null;
                        releaseSession();
                    }
                }
            }
        });
        return mediaPlayer;
    }

    private void createMediaSession(Context context, AppMediaPlayer mediaPlayer)
    {
        releaseSession();
        mMediaSession = new MediaSession.Builder(context, mediaPlayer.getExoPlayer()).build();
    }

    private void releaseSession()
    {
        if (mMediaSession != null)
            mMediaSession.release();
    }

    public void onButtonPressedOnNotification(String action)
    {
        if (mListener != null)
        {
            mListener.onButtonPressed(action);
        }
    }

    @UnstableApi
    public void initNotificationsManager(Context context, CommonNotificationsManager notificationsManager)
    {
        // The notification is posted with id 1 on the "channel-media-player" channel.
        PlayerNotificationManager.Builder builder = new PlayerNotificationManager.Builder(context, 1, "channel-media-player");
        mNotificationsManager = notificationsManager;

        builder.setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter()
        {
            @NotNull
            @Override
            public CharSequence getCurrentContentTitle(@NotNull Player player)
            {
                return getPlayerContentTitle();
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(@NotNull Player player)
            {
                Map<String, String> intentArgs = new HashMap<>();
                // Tapping the notification opens the activity with notification-action set to the
                // listen action, using request code 300.
                intentArgs.put("notification-action", "notification-action-listen");
                return mNotificationsManager.createPendingIntentToOpenActivity(intentArgs, 300);
            }

            @Nullable
            @Override
            public CharSequence getCurrentContentText(@NotNull Player player)
            {
                return getPlayerContentText();
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(@NotNull Player player, @NotNull PlayerNotificationManager.BitmapCallback callback)
            {
                // Returns the bitmap immediately and never uses the asynchronous callback.
                return mNotificationsManager.getLargeIconBitmap();
            }
        });

        PlayerNotificationManager playerNotificationManager = builder.build();
        // The previous action is hidden here and is kept hidden by
        // setNotificationPlaybackActionsVisible.
        playerNotificationManager.setUsePreviousAction(false);
        mPlayerNotificationManager = playerNotificationManager;
    }

    /**
     * Shows or hides play/pause, next, fast-forward and rewind together, while previous and stop
     * stay hidden. It has no effect before initNotificationsManager.
     */
    public void setNotificationPlaybackActionsVisible(boolean isVisible)
    {
        if (mPlayerNotificationManager != null)
        {
            mPlayerNotificationManager.setUsePlayPauseActions(isVisible);
            mPlayerNotificationManager.setUseNextAction(isVisible);
            mPlayerNotificationManager.setUsePreviousAction(false);
            mPlayerNotificationManager.setUseFastForwardAction(isVisible);
            mPlayerNotificationManager.setUseRewindAction(isVisible);
            mPlayerNotificationManager.setUseStopAction(false);
        }
    }

    public MediaNotificationListener getListener()
    {
        return mListener;
    }

    public void setListener(MediaNotificationListener listener)
    {
        mListener = listener;
    }

    /**
     * Returns null when no player is attached, and the same holds for getPlayerContentText.
     */
    public String getPlayerContentTitle()
    {
        String contentTitle = null;
        if (mPlayer != null)
            contentTitle = mPlayer.getContentTitle();
        return contentTitle;
    }

    public String getPlayerContentText()
    {
        String contentText = null;
        if (mPlayer != null)
            contentText = mPlayer.getContentText();
        return contentText;
    }
}

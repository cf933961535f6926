/*
 * Plays one audio file at a time through JavaFX media, creating and disposing the player on the
 * JavaFX thread and running the completion callback on the Swing thread. Each play and stop raises
 * a counter. A completion runs its callback only if the counter still equals the value taken when
 * that play began, so stopped or replaced clips never report completion.
 */
package org.renvaren.app.builder.common.utils;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.swing.SwingUtilities;

public class AudioClipPlayer {

    private MediaPlayer mMediaPlayer;
    /**
     * Play "a", then "b": they get ids 1 and 2, and a late completion for 1 sees 1 != 2 and is
     * dropped.
     */
    private int mPlayId = 0;

    public void play(String filename, Runnable onComplete) {
        int playId = ++mPlayId;
        if (filename != null && FileUtils.fileExists(filename)) {
            String uri = new File(filename).toURI().toString();
            Platform.runLater(() -> {
                disposeMediaPlayer();
                try {
                    MediaPlayer player = new MediaPlayer(new Media(uri));
                    player.setOnEndOfMedia(() -> complete(playId, onComplete));
                    player.setOnError(() -> complete(playId, onComplete));
                    mMediaPlayer = player;
                    player.play();
                } catch (Exception e) {
                    complete(playId, onComplete);
                }
            });
        } else {
            complete(playId, onComplete);
        }
    }

    public void stop() {
        mPlayId++;
        Platform.runLater(this::disposeMediaPlayer);
    }

    private void complete(int playId, Runnable onComplete) {
        if (onComplete != null) {
            SwingUtilities.invokeLater(() -> {
                if (playId == mPlayId) {
                    onComplete.run();
                }
            });
        }
    }

    private void disposeMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.dispose();
            mMediaPlayer = null;
        }
    }
}

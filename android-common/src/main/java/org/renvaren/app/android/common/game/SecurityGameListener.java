package org.renvaren.app.android.common.game;

/**
 * Told by a security game view of the player's moves and of the game's progress.
 */
public interface SecurityGameListener {
    /** A direction the player entered: one of 'U', 'D', 'L', 'R' (the access sequence input). */
    void onDirectionEntered(char direction);

    void onScoreChanged(int score);

    void onLevelChanged(int level);

    /** The next piece's value and its 4x4 shape (true where a block is). */
    void onNextPieceChanged(int value, boolean[][] shape);
}

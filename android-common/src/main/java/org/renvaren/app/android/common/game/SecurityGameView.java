package org.renvaren.app.android.common.game;

/**
 * A game view shown on the security screen: started and stopped with the screen, and driven by
 * the direction buttons as well as by touch.
 */
public interface SecurityGameView {
    void start();

    void stop();

    void enterDirection(char direction);
}

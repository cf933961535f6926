/*
 * Snake game screen: it gives SecurityGameFragment a SnakeGameView built with localized game-over,
 * restart and score strings, and supplies the up control's label and description string id.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Context;
import android.view.View;

import org.renvaren.app.android.common.game.SecurityGameListener;
import org.renvaren.app.android.common.game.SnakeGameView;

public class SnakeFragment extends SecurityGameFragment {

    public static SnakeFragment newInstance() {
        return new SnakeFragment();
    }

    public int getPageMode() {
        return 12;
    }

    @Override
    protected View createGameView(Context context, SecurityGameListener listener) {
        return new SnakeGameView(context, listener, getString("Game_Over"), getString("Game_Restart"), getString("Game_Score"));
    }

    /**
     * A Unicode up arrow is used as the control's visible text.
     */
    protected String getUpControlText() {
        return "\u2191";
    }

    protected String getUpControlDescriptionId() {
        return "Game_Up";
    }

}

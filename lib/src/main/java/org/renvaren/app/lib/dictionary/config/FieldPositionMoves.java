/*
 * A list of moves for one field, one per origin block when built through addOrModify, while plain
 * add appends without checking. Lookups take the first move whose origin matches.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.ArrayList;

public class FieldPositionMoves extends ArrayList<FieldPositionMove> {

    public FieldPositionMoves()
    {
        super();
    }

    public void add(FieldPositionBlock origin, FieldPositionMoveAction moveAction) {
        FieldPositionMove move = new FieldPositionMove(origin, moveAction);
        add(move);

    }
    /**
     * When the origin already has a move, its action is updated in place; otherwise a new move is
     * appended.
     */
    public void addOrModify(FieldPositionBlock origin, FieldPositionMoveAction moveAction) {
        FieldPositionMove move = getMove(origin);
        if (move == null) {
            add(origin, moveAction);
        }
        else
        {
            move.setMoveAction(moveAction);
        }

    }


    /**
     * Returns NONE when no move is recorded for the origin, so callers never receive null.
     */
    public FieldPositionMoveAction getMoveAction(FieldPositionBlock origin) {
        FieldPositionMoveAction action = FieldPositionMoveAction.NONE;
        FieldPositionMove move = getMove(origin);
        if (move != null)
            action = move.getMoveAction();
        return action;
    }


    public FieldPositionMove getMove(FieldPositionBlock origin) {
        FieldPositionMove result = null;
        for (FieldPositionMove move : this) {
            if (move.getOrigin() == origin) {
                result = move;
                break;
            }
        }
        return result;
    }
}

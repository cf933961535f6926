/*
 * Pairs the block of an entry that a field starts in with the move action to apply to it. Both
 * values can be replaced after construction, which the moves list relies on when it modifies an
 * entry in place.
 */
package org.renvaren.app.lib.dictionary.config;

public class FieldPositionMove {

    private FieldPositionBlock mOrigin;
    private FieldPositionMoveAction mMoveAction;

    public FieldPositionMove(FieldPositionBlock origin, FieldPositionMoveAction moveAction)
    {
        mOrigin = origin;
        mMoveAction = moveAction;
    }



    public FieldPositionBlock getOrigin()
    {
        return mOrigin;
    }
    public void setOrigin(FieldPositionBlock origin)
    {
        mOrigin = origin;
    }

    public FieldPositionMoveAction getMoveAction()
    {
        return mMoveAction;
    }
    public void setMoveAction(FieldPositionMoveAction moveAction)
    {
        mMoveAction = moveAction;
    }
}

/*
 * Keeps the state of a falling-blocks game on an 11 by 20 grid: locked cells live in mBoard, and
 * one active piece is described by a shape index, a rotation and the top-left offset of its 4x4
 * box. Callers drive play with moveLeft, moveRight, rotate and tick. A downward move that fails
 * locks the piece, clears full rows, adds score and promotes the queued next piece. Piece shapes
 * are 4x4 bitmasks precomputed for all four rotations when the class loads. Drawing code reads
 * cells through getCell, and can take the snapshot of the latest line clear once through
 * consumeLineClearInfo.
 */
package org.renvaren.app.android.common.game;

import java.util.Arrays;
import java.util.Random;

/**
 * Simple falling-blocks game state.
 */
public class FallingBlocksGame {
    public static final int COLUMN_COUNT = 11;
    public static final int ROW_COUNT = 20;

    private static final int LINES_PER_LEVEL = 10;
    // Each value encodes a 4x4 piece as a 16-bit bitmask.
    private static final int[] BASE_PIECES = {
            0b1110000000000000,
            0b1100100000000000,
            0b1111000000000000,
            0b1100110000000000,
            0b1110010000000000,
            0b1100111000000000,
            0b0010111100000000,
            0b1110010001000000
    };
    /**
     * Indexed as PIECES[piece][rotation], with rotation 0 being the base shape; it relies on
     * BASE_PIECES being declared above so that it is already filled when createPieces runs.
     */
    private static final int[][] PIECES = createPieces();

    /**
     * A cell holds 0 when empty, or piece index + 1 of the shape that locked there, so locked
     * values run from 1 to BASE_PIECES.length.
     */
    private final int[][] mBoard = new int[ROW_COUNT][COLUMN_COUNT];
    private final Random mRandom = new Random();

    private int mPiece; //current piece shape index
    private int mRotation;
    private int mPieceX;
    /**
     * May be negative, because pieces spawn at row -1 and canPlace accepts blocks above the top
     * edge.
     */
    private int mPieceY;
    private int mNextPiece;
    private int mScore;
    private int mLinesCleared;
    private boolean mGameOver;
    /**
     * Set by clearCompletedLines; reset to null by reset and by consumeLineClearInfo.
     */
    private LineClearInfo mPendingLineClearInfo;

    public FallingBlocksGame() {
        reset();
    }

    public void reset() {
        for (int[] row : mBoard) {
            Arrays.fill(row, 0);
        }

        mScore = 0;
        mLinesCleared = 0;
        mGameOver = false;
        mPendingLineClearInfo = null;
        // Seeds the queue first, because spawnPiece promotes mNextPiece to the current piece and
        // then draws a new one.
        mNextPiece = mRandom.nextInt(PIECES.length);
        spawnPiece();
    }

    public boolean moveLeft() {
        return move(-1, 0);
    }

    public boolean moveRight() {
        return move(1, 0);
    }

    /**
     * Returns false both when the piece has just locked and when the game is already over.
     */
    public boolean moveDown() {
        boolean moved = move(0, 1);
        if (!moved && !mGameOver) {
            lockPiece();
        }
        return moved;
    }

    public boolean rotate() {
        // Tries the turned shape in place, then one column left, then one column right, and keeps
        // the first position that fits; there is no vertical shift.
        int nextRotation = (mRotation + 1) % 4;
        if (canPlace(mPieceX, mPieceY, nextRotation)) {
            mRotation = nextRotation;
            return true;
        }
        if (canPlace(mPieceX - 1, mPieceY, nextRotation)) {
            mPieceX--;
            mRotation = nextRotation;
            return true;
        }
        if (canPlace(mPieceX + 1, mPieceY, nextRotation)) {
            mPieceX++;
            mRotation = nextRotation;
            return true;
        }
        return false;
    }

    public void tick() {
        if (!mGameOver) {
            moveDown();
        }
    }

    /**
     * Overlays the active piece on the locked board; row and column must lie inside the board, or
     * the array access throws.
     */
    public int getCell(int row, int column) {
        int value = mBoard[row][column];
        for (int pieceRow = 0; pieceRow < 4; pieceRow++) {
            for (int pieceColumn = 0; pieceColumn < 4; pieceColumn++) {
                if (hasBlock(mPiece, mRotation, pieceRow, pieceColumn)
                        && mPieceY + pieceRow == row
                        && mPieceX + pieceColumn == column) {
                    value = mPiece + 1;
                }
            }
        }
        return value;
    }

    public int getLockedCell(int row, int column) {
        return mBoard[row][column];
    }

    public int getPieceValue() {
        return mPiece + 1;
    }

    public int getNextPieceValue() {
        return mNextPiece + 1;
    }

    public int getPieceX() {
        return mPieceX;
    }

    public int getPieceY() {
        return mPieceY;
    }

    public boolean hasCurrentPieceBlock(int row, int column) {
        return hasBlock(mPiece, mRotation, row, column);
    }

    public boolean hasNextPieceBlock(int row, int column) {
        return hasBlock(mNextPiece, 0, row, column);
    }

    public int getScore() {
        return mScore;
    }

    public int getLevel() {
        // For example, 25 cleared lines give 1 + 25 / 10 = level 3.
        return 1 + (mLinesCleared / LINES_PER_LEVEL);
    }

    public boolean isGameOver() {
        return mGameOver;
    }

    private boolean move(int deltaX, int deltaY) {
        int nextX = mPieceX + deltaX;
        int nextY = mPieceY + deltaY;
        if (!mGameOver && canPlace(nextX, nextY, mRotation)) {
            mPieceX = nextX;
            mPieceY = nextY;
            return true;
        }
        return false;
    }

    private void spawnPiece() {
        mPiece = mNextPiece;
        mNextPiece = mRandom.nextInt(PIECES.length);
        mRotation = 0;
        // The piece starts at column 3, row -1; if it already collides there, the game ends at
        // once.
        mPieceX = 3;
        mPieceY = -1;
        if (!canPlace(mPieceX, mPieceY, mRotation)) {
            mGameOver = true;
        }
    }

    /**
     * Checks only the current piece's shape, using the given rotation; blocks above row 0 pass as
     * long as they are inside the column range, but blocks below the floor or outside the sides
     * fail.
     */
    private boolean canPlace(int x, int y, int rotation) {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if (!hasBlock(mPiece, rotation, row, column)) {
                    continue;
                }

                int boardX = x + column;
                int boardY = y + row;
                if (boardX < 0 || boardX >= COLUMN_COUNT || boardY >= ROW_COUNT) {
                    return false;
                }
                if (boardY >= 0 && mBoard[boardY][boardX] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks still above row 0 end the game, while the in-board blocks of that piece are still
     * written; no rows are cleared and no new piece spawns after that.
     */
    private void lockPiece() {
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                if (!hasBlock(mPiece, mRotation, row, column)) {
                    continue;
                }

                int boardX = mPieceX + column;
                int boardY = mPieceY + row;
                if (boardY >= 0) {
                    mBoard[boardY][boardX] = mPiece + 1;
                } else {
                    mGameOver = true;
                }
            }
        }

        if (!mGameOver) {
            clearCompletedLines();
            spawnPiece();
        }
    }

    /**
     * Rows are first marked and only then removed, so several full rows, even non-adjacent ones,
     * are handled in a single pass.
     */
    private void clearCompletedLines() {
        int linesCleared = 0;
        boolean[] clearedRows = new boolean[ROW_COUNT];
        for (int row = 0; row < ROW_COUNT; row++) {
            boolean complete = true;
            for (int column = 0; column < COLUMN_COUNT; column++) {
                if (mBoard[row][column] == 0) {
                    complete = false;
                    break;
                }
            }

            if (complete) {
                linesCleared++;
                clearedRows[row] = true;
            }
        }

        if (linesCleared > 0) {
            // keep a snapshot of the board before the rows are removed
            int[][] boardBeforeClear = new int[ROW_COUNT][COLUMN_COUNT];
            for (int row = 0; row < ROW_COUNT; row++) {
                System.arraycopy(mBoard[row], 0, boardBeforeClear[row], 0, COLUMN_COUNT);
            }
            mPendingLineClearInfo = new LineClearInfo(boardBeforeClear, clearedRows);

            // compact the remaining rows towards the bottom
            int destinationRow = ROW_COUNT - 1;
            for (int sourceRow = ROW_COUNT - 1; sourceRow >= 0; sourceRow--) {
                if (!clearedRows[sourceRow]) {
                    if (destinationRow != sourceRow) {
                        System.arraycopy(mBoard[sourceRow], 0, mBoard[destinationRow], 0, COLUMN_COUNT);
                    }
                    destinationRow--;
                }
            }
            for (; destinationRow >= 0; destinationRow--) {
                Arrays.fill(mBoard[destinationRow], 0);
            }
        }

        // getLevel still uses the count from before this clear; for example, 2 lines at level 1
        // score 2*2*100*1 = 400, and 4 lines at level 2 score 3200.
        mScore += linesCleared * linesCleared * 100 * getLevel();
        mLinesCleared += linesCleared;
    }

    private static boolean hasBlock(int piece, int rotation, int row, int column) {
        // Row 0 column 0 maps to bit 15 and row 3 column 3 to bit 0; so 0b1110000000000000 is
        // three blocks across the top row.
        int bit = 15 - (row * 4 + column);
        return (PIECES[piece][rotation] & (1 << bit)) != 0;
    }

    private static int[][] createPieces() {
        // Each rotation is applied to the previous one, so entry r holds the base shape turned
        // clockwise r times.
        int[][] pieces = new int[BASE_PIECES.length][4];
        for (int pieceIndex = 0; pieceIndex < BASE_PIECES.length; pieceIndex++) {
            int shape = BASE_PIECES[pieceIndex];
            for (int rotation = 0; rotation < 4; rotation++) {
                pieces[pieceIndex][rotation] = shape;
                shape = rotateClockwise(shape);
            }
        }
        return pieces;
    }

    private static int rotateClockwise(int shape) {
        int rotated = 0;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                int sourceBit = 15 - (row * 4 + column);
                if ((shape & (1 << sourceBit)) != 0) {
                    // Cell (row, column) moves to (column, 3 - row); the top row (0,0),(0,1),(0,2)
                    // becomes the right column (0,3),(1,3),(2,3), which normalizeShape then shifts
                    // to column 0.
                    int targetBit = 15 - (column * 4 + (3 - row));
                    rotated |= 1 << targetBit;
                }
            }
        }
        return normalizeShape(rotated);
    }

    /**
     * Shifts the bit pattern up and left until its top row and left column are occupied.
     * @param shape 4x4 shape bitmask
     * @return the normalized 16-bit shape
     */
    private static int normalizeShape(int shape) {
        // 0xF000 selects the top row and 0x8888 the left column; a shift only happens while that
        // row or column is empty, so no blocks wrap around.
        while ((shape & 0xF000) == 0) {
            shape <<= 4;
        }
        while ((shape & 0x8888) == 0) {
            shape <<= 1;
        }
        return shape & 0xFFFF;
    }

    /**
     * Holds the board as it was before a clear, plus one flag per row telling whether that row was
     * full; a new array pair is made for every clear.
     */
    public static class LineClearInfo {
        private final int[][] mBoard;
        private final boolean[] mClearedRows;

        LineClearInfo(int[][] board, boolean[] clearedRows) {
            mBoard = board;
            mClearedRows = clearedRows;
        }

        public int getCell(int row, int column) {
            return mBoard[row][column];
        }

        public boolean isClearedRow(int row) {
            return mClearedRows[row];
        }
    }

    /**
     * Returns null if no rows were cleared since the last call, so each snapshot is handed out at
     * most once.
     */
    public LineClearInfo consumeLineClearInfo() {
        LineClearInfo result = mPendingLineClearInfo;
        mPendingLineClearInfo = null;
        return result;
    }
}

/*
 * Runs a snake game on an 18 by 26 grid, with the snake held as a deque of cells, head first. Each
 * tick moves the head one cell in the queued direction, then keeps the tail on food or drops it
 * otherwise. setDirection only queues a heading, and tick records it once the move succeeds.
 * Leaving the grid or hitting the body ends the game, and tick then does nothing until reset.
 * Score and level both follow the count of food eaten.
 */
package org.renvaren.app.android.common.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public class SnakeGame
{
	public static final int COLUMN_COUNT = 18;
	public static final int ROW_COUNT = 26;
	private static final int POINTS_PER_FOOD = 10;
	private static final int FOOD_PER_LEVEL = 5;

	public static class Cell
	{
		public final int column;
		public final int row;

		Cell(int column, int row)
		{
			this.column = column;
			this.row = row;
		}
	}

	private final Deque<Cell> mSnake = new ArrayDeque<>();
	private final Random mRandom = new Random();
	private Cell mFood;
	private char mDirection;
	/**
	 * Heading of the last successful tick; reversals are checked against it rather than
	 * mDirection, so two quick turns between ticks cannot reverse the snake.
	 */
	private char mMovedDirection;
	private int mScore;
	private int mFoodEaten;
	private boolean mGameOver;

	public SnakeGame()
	{
		reset();
	}

	public void reset()
	{
		mSnake.clear();
		// The snake starts with its head at (9, 13) and body at (8, 13) and (7, 13), heading
		// right.
		int startColumn = COLUMN_COUNT / 2;
		int startRow = ROW_COUNT / 2;
		mSnake.addFirst(new Cell(startColumn, startRow));
		mSnake.addLast(new Cell(startColumn - 1, startRow));
		mSnake.addLast(new Cell(startColumn - 2, startRow));
		mDirection = 'R';
		mMovedDirection = 'R';
		mScore = 0;
		mFoodEaten = 0;
		mGameOver = false;
		placeFood();
	}

	public void setDirection(char direction)
	{
		// Compared with the heading of the last move, so the snake cannot turn straight back onto its
		// second cell.
		if (!isOpposite(direction, mMovedDirection)) mDirection = direction;
	}

	public void tick()
	{
		if (mGameOver) return;

		Cell head = mSnake.peekFirst();
		int nextColumn = head.column;
		int nextRow = head.row;
		switch(mDirection)
		{
			case 'U': nextRow--; break;
			case 'D': nextRow++; break;
			case 'L': nextColumn--; break;
			// Any direction character other than U, D or L moves right.
			default: nextColumn++; break;
		}

		boolean ateFood = nextColumn == mFood.column && nextRow == mFood.row;
		Cell tail = mSnake.peekLast();
		// Moving onto the tail cell is allowed, since the tail moves away unless the snake grows
		boolean hitSnake = contains(nextColumn, nextRow) && (ateFood || tail.column != nextColumn ||
			tail.row != nextRow);
		// This check runs before the head is added, so a losing move leaves the snake unchanged.
		if (nextColumn < 0 || nextColumn >= COLUMN_COUNT || nextRow < 0 || nextRow >= ROW_COUNT ||
			hitSnake)
		{
			mGameOver = true;
			return;
		}

		mSnake.addFirst(new Cell(nextColumn, nextRow));
		mMovedDirection = mDirection;
		if (ateFood)
		{
			mScore += POINTS_PER_FOOD;
			mFoodEaten++;
			placeFood();
		}
		else
		{
			mSnake.removeLast();
		}
	}

	public List<Cell> getSnake()
	{
		// Returns a copy in head-to-tail order, so callers cannot change the deque.
		return new ArrayList<>(mSnake);
	}

	public Cell getFood()
	{
		return mFood;
	}

	public int getScore()
	{
		return mScore;
	}

	public int getLevel()
	{
		// Level rises every five foods: 12 eaten gives 1 + 12 / 5 = 3.
		return 1 + mFoodEaten / FOOD_PER_LEVEL;
	}

	public boolean isGameOver()
	{
		return mGameOver;
	}

	private void placeFood()
	{
		int column;
		int row;
		// Picks random grid cells and retries while the cell lies on the snake.
		do
		{
			column = mRandom.nextInt(COLUMN_COUNT);
			row = mRandom.nextInt(ROW_COUNT);
		}
		while (contains(column, row));
		mFood = new Cell(column, row);
	}

	private boolean contains(int column, int row)
	{
		boolean result = false;
		for(Cell cell : mSnake)
		{
			if (cell.column == column && cell.row == row)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only exact reversals count, so the same heading or a perpendicular turn is accepted.
	 */
	private static boolean isOpposite(char first, char second)
	{
		return (first == 'U' && second == 'D') ||
			(first == 'D' && second == 'U') ||
			(first == 'L' && second == 'R') ||
			(first == 'R' && second == 'L');
	}
}

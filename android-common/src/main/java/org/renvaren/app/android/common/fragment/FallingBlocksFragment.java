/*
 * A falling-block game screen built on SecurityGameFragment, supplying the game view, the score
 * panel and the up-control settings. createScorePanel arranges the score and level views it is
 * given into a rounded bar and creates the next-piece preview. onNextPieceChanged then passes each
 * piece value and 4-by-4 block mask to that preview. NextPiecePreviewView keeps its own copy of
 * the mask and draws only the occupied cells, scaled and centred to fit its box. The preview
 * reference is cleared in onDestroyView, so later updates are ignored.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.renvaren.app.android.common.game.FallingBlocksGameView;
import org.renvaren.app.android.common.game.SecurityGameListener;

public class FallingBlocksFragment extends SecurityGameFragment {

	public static FallingBlocksFragment newInstance() {
		return new FallingBlocksFragment();
	}

	@Override
	public int getPageMode() {
		return 11;
	}

	@Override
	protected View createGameView(Context context, SecurityGameListener listener) {
		// The game over, restart and score texts are looked up here and handed to the view when it
		// is built.
		return new FallingBlocksGameView(context, listener, getString("Game_Over"), getString("Game_Restart"), getString("Game_Score"));
	}

	@Override
	protected View createScorePanel(
			Context context,
			TextView scoreView,
			TextView levelView
	) {
		// Bar layout, left to right: score and level stacked and taking the spare width, then a
		// divider, a Next label, and a 52 dp preview box.
		LinearLayout hud = new LinearLayout(context);
		hud.setOrientation(LinearLayout.HORIZONTAL);
		hud.setGravity(Gravity.CENTER_VERTICAL);
		hud.setPadding(0, dpToPixels(6), dpToPixels(8), dpToPixels(6));
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.rgb(31, 37, 45));
		background.setCornerRadius(dpToPixels(16));
		background.setStroke(dpToPixels(1), Color.rgb(57, 67, 79));
		hud.setBackground(background);

		LinearLayout stats = new LinearLayout(context);
		stats.setOrientation(LinearLayout.VERTICAL);
		stats.setGravity(Gravity.CENTER_VERTICAL);
		scoreView.setBackgroundColor(Color.TRANSPARENT);
		scoreView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		scoreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		scoreView.setPadding(dpToPixels(16), 0, dpToPixels(8), 0);
		stats.addView(scoreView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		levelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		levelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		levelView.setPadding(dpToPixels(16), 0, dpToPixels(8), 0);
		stats.addView(levelView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		// Width 0 with weight 1 gives the stats column all the width the fixed-size items leave.
		hud.addView(stats, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		View divider = new View(context);
		divider.setBackgroundColor(Color.rgb(57, 67, 79));
		hud.addView(divider, new LinearLayout.LayoutParams(dpToPixels(1), dpToPixels(40)));

		TextView nextLabel = new TextView(context);
		nextLabel.setText(getString("Game_Next"));
		nextLabel.setTextColor(Color.rgb(201, 211, 218));
		nextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		nextLabel.setTypeface(Typeface.DEFAULT_BOLD);
		nextLabel.setGravity(Gravity.CENTER);
		nextLabel.setPadding(dpToPixels(12), 0, dpToPixels(8), 0);
		hud.addView(nextLabel, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));

		// The field is set only here, so onNextPieceChanged does nothing until the panel has been
		// built.
		mNextPieceView = new NextPiecePreviewView(context);
		mNextPieceView.setContentDescription(getString("Game_Next"));
		hud.addView(mNextPieceView, new LinearLayout.LayoutParams(dpToPixels(52), dpToPixels(52)));
		return hud;
	}

	@Override
	protected void onNextPieceChanged(int pieceValue, boolean[][] blocks) {
		if (mNextPieceView != null) {
			mNextPieceView.setPiece(pieceValue, blocks);
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a late onNextPieceChanged does nothing instead of drawing into a view
		// that is gone.
		mNextPieceView = null;
		super.onDestroyView();
	}

	@Override
	protected String getUpControlText() {
		return "\u21BB";
	}

	@Override
	protected String getUpControlDescriptionId() {
		// The up control's label above is paired with the Game_Rotate accessibility text.
		return "Game_Rotate";
	}

	@Override
	protected boolean isRepeatableDirection(char direction) {
		// Returns false only for 'U', so rotation is the single direction treated as
		// non-repeatable.
		return direction != 'U';
	}

	private static class NextPiecePreviewView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean[][] mBlocks = new boolean[4][4];
		private int mPieceValue;

		NextPiecePreviewView(Context context) {
			super(context);
		}

		void setPiece(int pieceValue, boolean[][] blocks) {
			mPieceValue = pieceValue;
			for (int row = 0; row < 4; row++) {
				// Rows are copied, so later changes to the caller's array do not alter the
				// preview. blocks needs at least 4 rows of at least 4 entries each, or arraycopy
				// throws.
				System.arraycopy(blocks[row], 0, mBlocks[row], 0, 4);
			}
			invalidate();
		}

		@Override
		protected void onDraw(@NonNull Canvas canvas) {
			super.onDraw(canvas);
			// The bounds start inverted and stay that way if no cell is set, which the check below
			// detects through maxRow.
			int minRow = 4;
			int maxRow = -1;
			int minColumn = 4;
			int maxColumn = -1;
			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 4; column++) {
					if (mBlocks[row][column]) {
						minRow = Math.min(minRow, row);
						maxRow = Math.max(maxRow, row);
						minColumn = Math.min(minColumn, column);
						maxColumn = Math.max(maxColumn, column);
					}
				}
			}
			// Nothing is drawn for a non-positive piece value or an empty mask.
			if (mPieceValue <= 0 || maxRow < 0) {
				return;
			}

			int pieceRows = maxRow - minRow + 1;
			int pieceColumns = maxColumn - minColumn + 1;
			// Float division, because dpToPixels returns a float. For example, a 104 px box at
			// density 2 leaves 88 px; a 3-wide, 2-tall piece gives min(29.33, 44) = 29.33 px
			// cells, drawn from left 8 and top about 22.67.
			float cellSize = Math.min(
					(getWidth() - dpToPixels(8)) / pieceColumns,
					(getHeight() - dpToPixels(8)) / pieceRows
			);
			float pieceWidth = cellSize * pieceColumns;
			float pieceHeight = cellSize * pieceRows;
			float pieceLeft = (getWidth() - pieceWidth) / 2f;
			float pieceTop = (getHeight() - pieceHeight) / 2f;
			int color = FallingBlocksGameView.getBlockColor(mPieceValue);
			for (int row = minRow; row <= maxRow; row++) {
				for (int column = minColumn; column <= maxColumn; column++) {
					if (!mBlocks[row][column]) {
						continue;
					}
					float left = pieceLeft + ((column - minColumn) * cellSize);
					float top = pieceTop + ((row - minRow) * cellSize);
					// The gap is at least 1 dp, or 7% of the cell if that is larger. A 29.33 px
					// cell at density 2 gives max(2, 2.05) = 2.05 px.
					float inset = Math.max(dpToPixels(1), cellSize * 0.07f);
					RectF block = new RectF(
							left + inset,
							top + inset,
							left + cellSize - inset,
							top + cellSize - inset
					);
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(color);
					canvas.drawRoundRect(block, cellSize * 0.13f, cellSize * 0.13f, mPaint);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(dpToPixels(1));
					// A semi-transparent white stroke along each block's top and left inner edges
					// gives a lit-edge effect over the fill.
					mPaint.setColor(Color.argb(135, 255, 255, 255));
					canvas.drawLine(block.left + inset, block.top + inset, block.right - inset, block.top + inset, mPaint);
					canvas.drawLine(block.left + inset, block.top + inset, block.left + inset, block.bottom - inset, mPaint);
				}
			}
		}

		private float dpToPixels(float dp) {
			// Local conversion from dp to pixels using the screen density, returning a float so
			// the size maths above stays fractional.
			return dp * getResources().getDisplayMetrics().density;
		}
	}

	/**
	 * Non-null only from createScorePanel until onDestroyView.
	 */
	private NextPiecePreviewView mNextPieceView;
}

package org.renvaren.app.builder.common.reader.dialog.books.paratext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.renvaren.app.builder.common.reader.importing.ParatextBookContentParser;
import org.renvaren.app.builder.common.reader.importing.ParatextBookContentParser.ChapterInfo;
import org.renvaren.app.builder.common.reader.importing.ParatextBookInfo;
import org.renvaren.app.builder.common.reader.importing.ParatextDataManager;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;

/**
 * Scrollable view of a Paratext book's chapters and verses,
 * with each verse rendered as a fixed-size square showing
 * whether it contains any text content.
 *
 * Row height is computed on every viewport resize so the grid
 * always wraps at the end of the available verses column.
 */
public class ParatextBookContentPane extends BaseScrollPane {

	// Grid cell geometry (shared by renderer and row-height calculation)
	static final int CELL_SIZE = 12; // px
	/**
	 * A change to any of these three constants changes both the painted grid and the computed row
	 * height. They must stay shared, or the rows and the grid will no longer match.
	 */
	static final int CELL_GAP = 2;  // px
	static final int ROW_PADDING = 4;  // px around grid inside a cell

	private static final int COL_CHAPTER = 0;
	private static final int COL_VERSES = 1;
	private static final int COL_CONTENT = 2;
	/**
	 * Fixed widths of the side columns, taken away from the viewport width to get the width of the
	 * verses column.
	 */
	private static final int WIDTH_CHAPTER = 60;
	private static final int WIDTH_CONTENT = 70;

	static final Color COLOR_NO_CONTENT = new Color(0xDC, 0xDC, 0xDC);

	private final DefaultTableModel mModel;
	private final JTable mTable;
	private List<ChapterInfo> mChapters = new ArrayList<>();

	public ParatextBookContentPane(Color contentColor) {
		mModel = new DefaultTableModel(
				new Object[]{
						getString("Chapter"),
						getString("Verses"),
						getString("App_Paratext_Book_Content_Column_Content")
				},
				0) {
			@Override
			public boolean isCellEditable(int row, int column) { return false; }

			@Override
			public Class<?> getColumnClass(int column) {
				// The verses column holds the ChapterInfo itself, so that VerseGridRenderer gets
				// the verse data it needs to paint.
				return column == COL_CHAPTER  ? Integer.class :
						column == COL_VERSES  ? ChapterInfo.class :
								String.class;
			}
		};

		mTable = new JTable(mModel);
		// Auto resize is off because updateLayout sets the verses width itself. Without this,
		// JTable would share out the width again and break the cell-per-row count.
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setShowGrid(false);
		mTable.setIntercellSpacing(new Dimension(0, 1));

		DefaultTableCellRenderer centered = new DefaultTableCellRenderer();
		centered.setHorizontalAlignment(SwingConstants.CENTER);

		DefaultTableCellRenderer centeredContent = new DefaultTableCellRenderer();
		centeredContent.setHorizontalAlignment(SwingConstants.CENTER);

		mTable.getColumnModel().getColumn(COL_CHAPTER).setPreferredWidth(WIDTH_CHAPTER);
		mTable.getColumnModel().getColumn(COL_CHAPTER).setMinWidth(WIDTH_CHAPTER);
		mTable.getColumnModel().getColumn(COL_CHAPTER).setMaxWidth(WIDTH_CHAPTER + 20);
		mTable.getColumnModel().getColumn(COL_CHAPTER).setCellRenderer(centered);

		mTable.getColumnModel().getColumn(COL_VERSES).setCellRenderer(new VerseGridRenderer(contentColor));

		mTable.getColumnModel().getColumn(COL_CONTENT).setPreferredWidth(WIDTH_CONTENT);
		mTable.getColumnModel().getColumn(COL_CONTENT).setMinWidth(WIDTH_CONTENT);
		mTable.getColumnModel().getColumn(COL_CONTENT).setMaxWidth(WIDTH_CONTENT + 10);
		mTable.getColumnModel().getColumn(COL_CONTENT).setCellRenderer(centeredContent);

		setViewportView(mTable);

		// Recompute row heights whenever the viewport is resized (the verses column drives wrapping).
		getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Deferred, so the viewport width is read after the layout has settled.
				SwingUtilities.invokeLater(() ->
						updateLayout(getViewport().getWidth()));
			}
		});
	}

	public void updateBook(ParatextBookInfo bookInfo) {
		Versification versification = ParatextDataManager.readParatextProjectVersification(bookInfo.getProjectInfo());
		List<ChapterInfo> chapters = ParatextBookContentParser.parseBookContent(bookInfo.getBookFile(), bookInfo.getBookId(), versification);
		updateBooks(chapters);
	}

	/**
	 * Register a listener for chapter-selection changes.
	 * The listener fires whenever the user clicks a different chapter row.
	 */
	public void addChapterSelectionListener(ListSelectionListener listener) {
		mTable.getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * Returns the chapter number of the currently selected row, the first
	 * chapter's number if nothing is selected, or 1 if there are no chapters.
	 */
	public int getSelectedChapterNumber() {
		// With no chapters this returns chapter 1 even though the book has none.
		int result = 1; // default for empty books
		int row = mTable.getSelectedRow();
		if (row >= 0 && row < mChapters.size()) {
			result = mChapters.get(row).getChapterNumber();
		} else if (!mChapters.isEmpty()) {
			result = mChapters.get(0).getChapterNumber(); // fallback: first chapter
		}
		return result;
	}

	private void updateBooks(List<ChapterInfo> chapters) {
		mChapters = new ArrayList<>(chapters);
		mModel.setNumRows(0);
		for (ChapterInfo chapter : mChapters) {
			String coverage = chapter.getVerseCountWithContent() + " / " + chapter.getMaxVerse();
			mModel.addRow(new Object[]{chapter.getChapterNumber(), chapter, coverage});
		}

		// The viewport may still have width 0 here, in which case the verses column is held at 50
		// pixels until the first resize.
		updateLayout(getViewport().getWidth());
		if (mTable.getRowCount() > 0) {
			// The first row is selected so the content viewer always has a chapter to show.
			mTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	/**
	 * Build the contents legend panel that shows the meaning of the
	 * verse colour blocks in the verse column.
	 */
	public JPanel buildLegendPanel(Color contentColor) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
		panel.add(buildSwatchLabel(contentColor, getString("App_Paratext_Book_Content_Has_Text_Content")));
		panel.add(buildSwatchLabel(COLOR_NO_CONTENT, getString("App_Paratext_Book_Content_No_Text_Content")));
		return panel;
	}

	// The left border of 16 leaves room for the colour swatch before the text.
	private static JLabel buildSwatchLabel(final Color color, final String text) {
		JLabel label = new JLabel(text) {
			@Override
			protected void paintComponent(Graphics g) {
				// Matches the 16-pixel left border: a 12-pixel swatch plus a 4-pixel gap before
				// the label text.
				int size = 12;
				g.setColor(color);
				g.fillRect(0, (getHeight() - size) / 2, size, size);
				super.paintComponent(g);
			}
		};
		label.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		return label;
	}

	private void updateLayout(int viewportWidth) {
		// At least 50 pixels, so a narrow or not-yet-shown viewport still gives a positive width.
		int versesWidth = Math.max(50, viewportWidth
				- WIDTH_CHAPTER
				- WIDTH_CONTENT);

		mTable.getColumnModel().getColumn(COL_VERSES).setPreferredWidth(versesWidth);
		mTable.getColumnModel().getColumn(COL_VERSES).setWidth(versesWidth);

		int cellsPerRow = calcCellsPerRow(versesWidth);

		for (int i = 0; i < mChapters.size(); i++) {
			mTable.setRowHeight(i, calcRowHeight(mChapters.get(i), cellsPerRow));
		}
	}

	// The last cell in a row needs no trailing gap, so one gap is added back before dividing.
	static int calcCellsPerRow(int versesColumnWidth) {
		// For example, a width of 200 leaves 192 usable, and (192 + 2) / 14 = 13 cells. At least
		// one cell is always returned, even when the width is very small.
		int usable = versesColumnWidth - 2 * ROW_PADDING;
		return Math.max(1, (usable + CELL_GAP) / (CELL_SIZE + CELL_GAP));
	}

	private static int calcRowHeight(ChapterInfo chapter, int cellsPerRow) {
		// Chapters with no verses get a plain 20-pixel row.
		int result = 20;
		int maxVerse = chapter.getMaxVerse();
		if (maxVerse > 0) {
			// Ceiling division. For example, 25 verses at 13 per row give 2 rows, so the height is
			// 2*12 + 1*2 + 8 = 34 pixels.
			int numCellRows = (maxVerse + cellsPerRow - 1) / cellsPerRow;
			result = numCellRows * CELL_SIZE + (numCellRows - 1) * CELL_GAP + 2 * ROW_PADDING;
		}
		return result;
	}

	// Renderer
	private static class VerseGridRenderer extends JComponent implements TableCellRenderer {
		private final Color mContentColor;
		private ChapterInfo mChapter;

		VerseGridRenderer(Color contentColor) {
			this.mContentColor = contentColor;
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// A single renderer is reused for every row, so the chapter is reset on each call and
			// any non-ChapterInfo value clears it.
			mChapter = (value instanceof ChapterInfo) ? (ChapterInfo) value : null;
			setBackground(isSelected ? table.getSelectionBackground()
					: table.getBackground());
			return this;
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			if (mChapter == null) return;

			int maxVerse = mChapter.getMaxVerse();
			if (maxVerse <= 0) return;

			// Uses the real painted width. This matches updateLayout only while the column width
			// equals the width used to compute the row heights.
			int cellsPerRow = calcCellsPerRow(getWidth());

			int x = ROW_PADDING;
			int y = ROW_PADDING;

			for (int v = 1; v <= maxVerse; v++) {
				g.setColor(mChapter.hasVerseContent(v) ? mContentColor : COLOR_NO_CONTENT);
				g.fillRect(x, y, CELL_SIZE, CELL_SIZE);

				x += CELL_SIZE + CELL_GAP;
				// Wraps to the next row after every cellsPerRow-th verse. Verse numbers start at
				// 1, so verse 13 is the last in the first row when there are 13 per row.
				if (v % cellsPerRow == 0) {
					x = ROW_PADDING;
					y += CELL_SIZE + CELL_GAP;
				}
			}
		}
	}
}

/*
 * Shows an app's videos in a sortable Swing table with thumbnail, source, size and file-name
 * columns, and lets the user add, edit, delete and reassign them. updateTable rebuilds the model
 * from the shared Videos list in list order, so a model row index is also the video's position in
 * that list; view rows must first go through the row sorter. Chosen or dropped files are copied
 * into the app's video data folder, then a background thread grabs a frame for each new video and
 * hands the result back to the table on the event thread. The thumbnail column scales each video's
 * thumbnail into cached files keyed by height, and those cached files are deleted whenever a
 * thumbnail changes.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.dialog.AudioSourceChooserDialog;
import org.renvaren.app.builder.common.dialog.video.VideoDialog;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.VideoFrameGrab;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;

@SuppressWarnings("serial")
public class VideoTablePane extends BaseScrollPane {

	private final AppBuilderTable mTable;
	/**
	 * Shared with the app definition, not copied; null until setAppDefinition or setVideos runs,
	 * so it must be set before videos are added, edited or deleted.
	 */
	private Videos mVideos;
	/**
	 * Created on the first right-click and then cleared and refilled on each later one.
	 */
	private JPopupMenu mPopupMenu;
	private final String mThumbnailPrefix = "";
	private final AppChangeListener mAppChangeListener;

	
	public VideoTablePane(Settings settings, AppChangeListener listener) {
		super(settings);
		mAppChangeListener = listener;
		
		// Column order here fixes the indexes used below: 0 ID, 1 thumbnail (holds the Video
		// itself), 2 source name, 3 file size, 4 file name or URL.
		String[] columnNames = {getString("ID"), getString("Thumbnail"), getString("Source"), getString("File_Size_Short"), getString("Filename")};
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			public boolean isCellEditable(int row, int column) {
				// disable in-place editing in the table
				return false;
			}
		};
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);
		// Column 1 holds the Video object rather than an image, so this renderer can work out size
		// and cached thumbnail from it.
		mTable.getColumnModel().getColumn(1).setCellRenderer(new ImageRenderer());
		mTable.getColumnModel().getColumn(3).setCellRenderer(new FileSizeRenderer());
		mTable.getColumnModel().getColumn(4).setCellRenderer(new TextTableCellRenderer());
		
		initTableSorting(model);
		
        TableColumnModel tcm = mTable.getColumnModel();
        tcm.getColumn(0).setPreferredWidth(dialogUnitXToPixels(60)); // ID
        tcm.getColumn(1).setMinWidth(120); // Thumbnail
        tcm.getColumn(1).setMaxWidth(120); // Thumbnail
        tcm.getColumn(2).setMinWidth(dialogUnitXToPixels(50)); // Source
        tcm.getColumn(2).setMaxWidth(dialogUnitXToPixels(60)); // Source
        tcm.getColumn(2).setPreferredWidth(dialogUnitXToPixels(50)); // Source
        tcm.getColumn(3).setMinWidth(dialogUnitXToPixels(40)); // Src Size
        tcm.getColumn(3).setMaxWidth(dialogUnitXToPixels(60)); // Src Size
        tcm.getColumn(3).setPreferredWidth(dialogUnitXToPixels(40)); // Src Size
        tcm.getColumn(4).setPreferredWidth(dialogUnitXToPixels(100)); // Src File
		// 90 pixels leaves room for the renderer's thumbnails, which are at most 80 pixels high.
		mTable.setRowHeight(90);
		
		InputMap inputMap = mTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();
		// SwingUtils registers the delete keystrokes in the input map and returns the action key
		// they map to, so both maps share one key.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelectedVideos();
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedVideo();
			}
		});

		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				// The row check only makes sure the double left-click landed on a row; the edit
				// itself acts on the current selection.
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == 1) {
					editSelectedVideo();
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// The menu is rebuilt before each showing so its items match whether a row is
				// selected at that moment.
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

        VideosDragDropListener dragDropListener = new VideosDragDropListener();        
        // The drop target is this scroll pane, so files can be dropped on empty space below the
        // rows too.
        new DropTarget(this, dragDropListener);
	}

	private Video getVideoFromRowIndex(int rowIndex) {
		// Maps a view row through the sorter to a model row, which matches the index in mVideos
		// because updateTable adds rows in list order.
		int videoIndex = mTable.convertRowIndexToModel(rowIndex);
		return (videoIndex >= 0 ? mVideos.get(videoIndex) : null);
	}

	private void editSelectedVideo() {
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			Video video = getVideoFromRowIndex(row);

			if (video != null) {
				ObjectBuilder builder = getSettings().getObjectBuilder();
				VideoDialog dlg = builder.buildVideoDialog(getRootWindow(), getAppDefinition(), getSettings(), video);
				dlg.setVisible(true);
				// Cached table thumbnails are removed before the rebuild so the renderer
				// regenerates them from the thumbnail the dialog may have changed.
				if (dlg.isSuccessful()) {
					deleteTableThumbnailImagesForFilename(video.getThumbnailFilename());
					updateTable();
				}
			}
		}
	}

	/**
	 * Called on the background thumbnail thread; on any error the trace is printed and the video
	 * keeps its previous thumbnail and size.
	 */
	private void grabThumbnailFromVideo(Video video) {
		String videoFilename = getFullVideoFilename(video);
		try {
			// Takes the frame three seconds into the video; a null picture leaves the video
			// untouched.
			Picture picture = VideoFrameGrab.getFrameAtSec(new File(videoFilename), 3.0);
			if (picture != null) {
				BufferedImage bufferedImage = AWTUtil.toBufferedImage(picture);
				String videoDir = FileManager.getDataVideoDir(getAppDefinition());
				String destThumbnail = FileUtils.fileSep(videoDir, VideoDialog.getNewThumbnailFilename() + ".jpg");
				ImageIO.write(bufferedImage, "jpg", new File(destThumbnail));
				if (StringUtils.isNotBlank(destThumbnail)) {
					video.setThumbnailFilename(FileUtils.filenameWithoutPath(destThumbnail));
					// The frame's size becomes the video's size, which the renderer later uses for
					// the width-to-height ratio.
					video.setWidth(picture.getWidth());
					video.setHeight(picture.getHeight());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTableSorting(DefaultTableModel model) {
		// Auto-creation is turned on first; the explicit sorter installed at the end then replaces
		// the one it creates.
		mTable.setAutoCreateRowSorter(true);
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		
		Comparator<Image> imgComparator = new Comparator<Image>() {
	        @Override
	        public int compare(Image img0, Image img1) {
	        	// Orders by pixel area, for example 100 x 50 = 5000 sorts before 80 x 80 = 6400.
	        	int size0 = img0.getWidth() * img0.getHeight();
	        	int size1 = img1.getWidth() * img1.getHeight();
	            return Integer.compare(size0, size1);
	        }
	     };
	     sorter.setComparator(1, imgComparator); 
	     
		// Sizes are sorted as numbers, not as rendered text, so 900 comes before 1200.
		Comparator<Integer> fileSizeComparator = new Comparator<Integer>() {
	        @Override
	        public int compare(Integer arg0, Integer arg1) {
	            return Integer.compare(arg0, arg1);
	        }
	     };
	     sorter.setComparator(3, fileSizeComparator); 
	     
		mTable.setRowSorter(sorter);
	}
	
	public void updateTable() {
		// Width cap for the ID column, raised to 180 if any online-only video from the FCBH branch
		// is listed; it applies to the whole column after the loop.
		int maxWidth = 90;
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Drops every row before refilling, so the model always mirrors mVideos exactly and
		// sorting is reapplied by the sorter.
		model.setNumRows(0);
		
		if (mVideos != null) {
			for (Video video : mVideos) {
				String fullFilename = getFullVideoFilename(video);
				// The size is cast to int, so the column comparator and renderer see an Integer.
				int fileSize = (int) FileUtils.getFileSize(fullFilename);
				String source = getAppDefinition().getAppConfig().getAudioSources().getNameFromId(video.getSourceId());
				// Only videos with no local file but an online URL get a fixed source label in
				// place of their audio source name.
				if (!video.hasVideoFilename() && video.hasOnlineVideoUrl()) {
					if (video.isYouTubeVideo()) {
						source = "YouTube";
					} else if (video.isVimeoVideo()) {
						source = "Vimeo";
					} else if (video.isJesusFilmVideo()) {
						source = "JESUS Film";
					} else if (video.isGospelFilmVideo()) {
						source = "FCBH";
						maxWidth = 180;
					} else {
						source = "Online";
					}
				}
				// The last column shows the file name without its path, falling back to the online
				// URL when that name is blank.
				Object[] obj = {(video.hasId() ? video.getId() : ""), video, source, fileSize, 
						(StringUtils.isBlank(FileUtils.filenameWithoutPath(video.getVideoFilename())) ? video.getOnlineVideoUrl() : FileUtils.filenameWithoutPath(video.getVideoFilename()))};
				model.addRow(obj);
			}
		}
		// Only column 0's maximum width changes here; its preferred width was set in the
		// constructor.
		mTable.getColumnModel().getColumn(0).setMaxWidth(maxWidth);
	}
	
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		
		int row = mTable.getSelectedRow();
		// With no selected row the menu stays empty after removeAll.
		if (row >= 0 ) {
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			mniEditItem.addActionListener(e->editSelectedVideo());
			
			Font font = mniEditItem.getFont(); 
			// Bold marks Edit as the same action a double-click or Enter performs.
			mniEditItem.setFont(font.deriveFont(Font.BOLD));
			
			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e->deleteSelectedVideos());
			
			JMenuItem mniChangeSource = new JMenuItem(getString("Video_Change_File_Source"));
			mPopupMenu.add(mniChangeSource);
			mniChangeSource.addActionListener(e->changeSourceForSelectedVideos());

			mPopupMenu.addSeparator();
			
			JMenuItem mniViewFolder = new JMenuItem(getString("Video_View_Video_Folder"));
			mPopupMenu.add(mniViewFolder);
			mniViewFolder.addActionListener(e->viewVideoFolder());
		}	
	}
	
	private void changeSourceForSelectedVideos() {
		Videos selectedVideos = getSelectedVideos();
		if (!selectedVideos.isEmpty()) {
			// The chooser opens with the first selected video's source preselected, even when
			// several videos with different sources are selected.
			String firstSourceId = selectedVideos.get(0).getSourceId();
			AudioSourceChooserDialog dlg = new AudioSourceChooserDialog(getRootWindow(), getSettings(), getAppDefinition(), firstSourceId, null);
			dlg.setVisible(true);
			
			if (dlg.isSuccessful()) {
				AudioSource as = dlg.getSelectedAudioSource();
				if (as != null) {
					for (Video video : selectedVideos) {
						video.setSourceId(as.getId());
					}
					// The app is marked modified only when a source was actually chosen, but the
					// table is refreshed either way.
					getAppDefinition().setModified(true);
				}
				updateTable();
			} else if (dlg.isGotoFileSourcePage()) {
				mAppChangeListener.onGotoFileSourcePage(getAppDefinition());
			}
		}
	}
	
	private Videos getSelectedVideos() {
		Videos videos = new Videos();
		// Selected view rows are converted one by one, so the returned order follows the table's
		// sorted view.
		int[] selectedRows = mTable.getSelectedRows();
		for (int row : selectedRows) {
			Video video = getVideoFromRowIndex(row);
			videos.add(video);
		}
		return videos;
	}

	private void viewVideoFolder() {
		int row = mTable.getSelectedRow();
		if (row >= 0 ) {
			String videoFolder = FileManager.getDataVideoDir(getAppDefinition());
			if (FileUtils.directoryExists(videoFolder)) {
				FileUtils.viewFolder(videoFolder);
			}
		}		
	}

	private void deleteSelectedVideos() {
		int firstSelectedRow = mTable.getSelectedRow();
		
		if (firstSelectedRow >= 0 ) {
			List<Video> toRemove = new ArrayList<>();
			// Videos are collected before any removal because removing from mVideos shifts model
			// indexes and would make later row lookups point at the wrong videos.
			for (int rowToRemove : mTable.getSelectedRows()) {
				toRemove.add(getVideoFromRowIndex(rowToRemove));
			}
			for (Video video : toRemove) {
				mVideos.remove(video);
				// Files are only queued for deletion when the app has a data directory; the video
				// leaves the list either way.
				if (StringUtils.isNotBlank(getAppDefinition().getDataDir())) {
					// remove original video
					String filename = getFullVideoFilename(video);	
					FileManager.markFileForDeletion(filename);
					// remove original video thumbnail
					filename = getFullVideoThumbnailFilename(video);	
					FileManager.markFileForDeletion(filename);
				}
			}
			updateTable();
			// Keeps the selection near where it was: with 5 rows and row 4 deleted, 4 rows remain
			// and min(4, 3) selects row 3; an emptied table gives -1 and selects nothing.
			firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() -1);
			if (firstSelectedRow >= 0) {
				mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
			}
			getAppDefinition().setModified(true);
		}
	}

	public void addVideos() {
		// Remembers the last folder under the "images" key; a missing folder falls back to an
		// empty start path.
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		String title = getString("Video_Select_Videos");
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);
		FileNameExtensionFilter filter = getFileExtensionFilter();
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// Only the mp4 filter is offered, so the dialog cannot switch to all files.
		fileChooser.setAcceptAllFileFilterUsed(false);
		
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The folder of the first selected file is saved as the next start folder.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			File[] files= fileChooser.getSelectedFiles();
			addVideoFiles(Arrays.asList(files));
		}
	}
	
	private FileNameExtensionFilter getFileExtensionFilter() {
		return new FileNameExtensionFilter("Videos (*.mp4)", "mp4");
	}
	
	private void addVideoFiles(List<File> files) {
		// Each file is added and copied synchronously; only the thumbnail grabbing runs in the
		// background.
		Videos videosAdded = new Videos();
		
		for (File file : files) {
			String filename = file.getPath();
			Video video = addVideo(filename);
			videosAdded.add(video);
		}
		grabThumbnails(videosAdded);
		// Rows appear right away with empty thumbnails, and the background thread fills column 1
		// in as each frame is ready.
		updateTable();
	}
	
	private Video addVideo(String videoFilename) {
		Video video = mVideos.add();
		// Only the bare name is stored; the full path is rebuilt later from the app's data
		// directory.
		video.setVideoFilename(FileUtils.filenameWithoutPath(videoFilename));

		// set it to default audio source
		getAppDefinition().getAppConfig().getAudioSources().ensureAtLeastOneAudioSource();
		AudioSource source = getAppDefinition().getAppConfig().getAudioSources().getDefault();
		// The default is used only if it accepts videos; otherwise the loop below takes the first
		// source that does, and if none does the video keeps no source id.
		if (source != null && source.isValidSourceForVideos()) {
			video.setSourceId(source.getId());
		}

		// or if that didn't work, set to first available audio source
		if (!video.hasSourceId()) {
			for (AudioSource src : getAppDefinition().getAppConfig().getAudioSources()) {
				if (src.isValidSourceForVideos()) {
					video.setSourceId(src.getId());
					break;
				}
			}
		}

		String destDir = FileManager.getDataVideoDir(getAppDefinition());
		// The video folder is created if needed before the file is copied into it under its bare
		// name.
		FileUtils.makeDirectories(destDir);
		String destFilename = FileUtils.fileSep(destDir, video.getVideoFilename());
		FileUtils.copy(videoFilename, destFilename);
		
		return video;
	}
	
    class VideosDragDropListener implements DropTargetListener {

        @Override
        public void drop(DropTargetDropEvent event) {
	        // Accept copy drops
	        event.acceptDrop(DnDConstants.ACTION_COPY);
	
	        // Get the transfer which can provide the dropped item data
	        Transferable transferable = event.getTransferable();
	
	        // Get the data formats of the dropped item
	        DataFlavor[] flavors = transferable.getTransferDataFlavors();
	
	        // Loop through the flavors
	        for (DataFlavor flavor : flavors) {
	
				// Each flavor is tried on its own, so a failure reading one is printed and the
				// loop moves on.
				try {
					// If the drop items are files
					if (flavor.isFlavorJavaFileListType()) {
		
						// Get all of the dropped files
						Object obj = transferable.getTransferData(flavor);
						// Data that is not a List is ignored, leaving the table as it was.
						List<File> files =(obj instanceof List ? (List<File>)obj : null);
						 
						if (files != null) {
							addVideoFiles(files);
						}
				        // Refreshes the rows after a file-list flavor is handled, even when the
				        // data was not a list.
				        updateTable();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
	        // Inform that the drop is complete
	        event.dropComplete(true);
        }

		/**
		 * The drag callbacks do nothing, so every drag is offered to drop, which always accepts as
		 * a copy and reports completion as successful.
		 */
		@Override
		public void dragEnter(DropTargetDragEvent event) {
			// ignore
		}

		@Override
		public void dragExit(DropTargetEvent event) {
			// ignore
		}

		@Override
		public void dragOver(DropTargetDragEvent event) {
			// ignore
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent event) {
			// ignore
		}
    }
    
	/**
	 * Builds the cached name from the prefix, the thumbnail's base name, a dash, the suffix and
	 * the original extension, e.g. base a.jpg with suffix 80 gives a-80.jpg after the prefix;
	 * returns an empty string when the video has no thumbnail.
	 */
	private String getTableThumbnailImageFilename(Video video, String suffix) {
		String result = "";
		if (video.hasThumbnailFilename()) {
			String thumbnailDir = getTableThumbnailsFolder();

			String ext = FileUtils.getFilenameExt(video.getThumbnailFilename());
			String name = getThumbnailFilenameWithoutPathAndExt(video.getThumbnailFilename()) + "-" + suffix + "." + ext;
			result = FileUtils.fileSep(thumbnailDir, name);
		}
		return result;
	}

	private String getThumbnailFilenameWithoutPathAndExt(String imgFilename) {
		return mThumbnailPrefix + FileUtils.filenameWithoutPathAndExt(imgFilename);
	}

	/**
	 * Removes every cached scaled copy for this thumbnail in the package's temp folder, whatever
	 * height it was made for.
	 */
	private void deleteTableThumbnailImagesForFilename(String imgFilename) {
		FileManager.deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName(), mThumbnailPrefix);
	}

	/**
	 * Cached table thumbnails live in a temp folder per package name, apart from the full
	 * thumbnails in the data folder.
	 */
	private String getTableThumbnailsFolder() {
		return FileManager.getTempThumbnailsDir(getAppDefinition().getPackageName());
	}
	
	private String getFullVideoFilename(Video video) {
		return FileManager.getFullVideoFilename(video, getAppDefinition().getDataDir());
	}

	private String getFullVideoThumbnailFilename(Video video) {
		return FileManager.getFullVideoThumbnailFilename(video, getAppDefinition().getDataDir());
	}

	/**
	 * One renderer instance paints every thumbnail cell, so background, border and icon are reset
	 * on each call.
	 */
	private class ImageRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(UIManager.getColor("Table.Background"));
			}
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			setHorizontalAlignment(JLabel.CENTER);

			TableColumn tblColumn = table.getColumnModel().getColumn(column);
			int columnWidth = tblColumn.getWidth();

			Video video = (Video) value;
			// An empty cell keeps only the colours and border just set.
			if (video == null) {
				return this;
			}

			try {
				int thumbnailWidth;
				// Starts from an 80-pixel height and derives the width from the video's ratio,
				// shrinking both if the width would not fit the column minus a 10-pixel margin.
				int thumbnailHeight = 80;
				
				float whRatio = video.getWidthHeightRatio();
				thumbnailWidth = (int)((float)thumbnailHeight * whRatio);
				// For a 16:9 video the width is (int)(80 x 1.778) = 142, over the 110 allowed by
				// the 120-pixel column, so width becomes 110 and height (int)(110 / 1.778) = 61.
				if (thumbnailWidth > (columnWidth - 10)) {
					thumbnailWidth = columnWidth - 10;
					thumbnailHeight = (int)((float)thumbnailWidth / whRatio);
				}

				// The height is the suffix, so thumbnails scaled to different heights are cached
				// side by side.
				String thumbFilename = getTableThumbnailImageFilename(video, Integer.toString(thumbnailHeight));
				boolean hasThumbnail = false;
				if (StringUtils.isNotBlank(thumbFilename)) {
					// A cached file is generated only on first need; later paints just read it
					// from disk.
					if (!FileUtils.fileExists(thumbFilename)) {
						hasThumbnail = generateThumbnail(video, thumbFilename, thumbnailHeight);
					} else {
						hasThumbnail = true;
					}
				}

				if (hasThumbnail) {
					BufferedImage pic=ImageIO.read(new File(thumbFilename));
					ImageIcon icon=new ImageIcon(pic);
					setIcon(icon);
				} else {
					ImageIcon icon = new ImageIcon();
					setIcon(icon);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Scales the full thumbnail to the fixed height with a width that keeps its proportions,
		 * and reports success only if the output file exists afterwards.
		 */
		private boolean generateThumbnail(Video video, String thumbFilename, int height) {
			boolean result = false;
			
			String srcFilename = getFullVideoThumbnailFilename(video);
			if (FileUtils.fileExists(srcFilename)) {
				int width = ImageUtils.getScaledWidthFromFixedHeight(srcFilename, height);
				ImageUtils.resizeImageFile(srcFilename, thumbFilename, width, height);
				result = FileUtils.fileExists(thumbFilename);
			}
			
			return result;
		}
	}
	
	private class FileSizeRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel label = this;

			if (isSelected) {
				label.setForeground(table.getSelectionForeground());
				label.setBackground(table.getSelectionBackground());
				label.setBorder(null);
			} else {
				label.setForeground(table.getForeground());
				label.setBackground(table.getBackground());
				label.setBorder(null);
			}
			// Adds padding around whatever border the branches above left, which here is none.
			label.setBorder(new CompoundBorder(new EmptyBorder(new Insets(3, 4, 1, 4)), label.getBorder()));

			Integer val = (Integer)value;
			// Zero or negative sizes show blank, and a video with an online URL in that row then
			// shows the word Online instead.
			String sizeStr = (val > 0 ? StringUtils.getFileSizeAsString(val) : "");
			if (StringUtils.isBlank(sizeStr)) {
				// Reads column 1 of the same view row to reach the Video object for that row.
				Object obj = mTable.getValueAt(row, 1);
				if (obj instanceof Video) {
					Video video = (Video)obj;
					if (video.hasOnlineVideoUrl()) {
						sizeStr = "Online";
						}
				}
			}
			setText(sizeStr);
			return this;
		}
	}

    private void grabThumbnails(Videos videos) {
    	// A null or empty list starts no thread.
    	if (videos != null && !videos.isEmpty()) {
			GrabThumbnailsThread thread = new GrabThumbnailsThread(videos);
			thread.start();
    	}
    }
    
    private class GrabThumbnailsThread extends Thread {

    	/**
    	 * Only the videos just added, so earlier videos keep their thumbnails.
    	 */
    	Videos mVideosForThumbnails;
    	
    	GrabThumbnailsThread(Videos videos) {
    		mVideosForThumbnails = videos;
    	}
    	
		public void run() {
			for (Video video : mVideosForThumbnails) {
				grabThumbnailFromVideo(video);
				// The cached scaled copies are cleared so the renderer builds new ones from the
				// fresh thumbnail.
				deleteTableThumbnailImagesForFilename(video.getThumbnailFilename());
				// Table changes go back to the event thread; the position is looked up there
				// because the list may have changed while the frame was being grabbed.
				SwingUtilities.invokeLater(() -> {
					int rowIndex = mVideos.indexOf(video);
					if (rowIndex >= 0) {
						// Setting the same Video back into column 1 fires a cell update so the
						// renderer repaints with the new thumbnail; a removed video gives -1 and
						// is skipped.
						mTable.getModel().setValueAt(video, rowIndex, 1);
					}
				});
			}
		}
	}

    @Override
	public void setAppDefinition(AppDefinition app) {
		super.setAppDefinition(app);
		// Shares the app's list, so adds, deletes and source changes here change the app's videos
		// directly.
		mVideos = app.getVideos();
	}

	public Videos getVideos() {
		return mVideos;
	}

	/**
	 * Replaces the list without rebuilding rows; updateTable must follow for the table to show it.
	 */
	public void setVideos(Videos videos) {
		mVideos = videos;
	}

	
}

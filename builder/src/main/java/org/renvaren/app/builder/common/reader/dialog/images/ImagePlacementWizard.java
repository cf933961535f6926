/*
 * Runs a two-page wizard that collects an input file name and a set of book collections into one
 * shared ImagePlacementInfo. When the wizard finishes, it reads that file line by line and adds a
 * placement to each listed illustration, once for every chosen book collection. Both pages receive
 * the same mInfo object, so whatever they store is what processFileAndAddPlacements reads. goNext
 * either advances to the next page or, on the final page, runs the import, marks the dialog
 * successful and hides it.
 */
package org.renvaren.app.builder.common.reader.dialog.images;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;
import java.util.List;

import org.renvaren.app.builder.common.images.BaseImagePlacementWizard;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;

public class ImagePlacementWizard extends BaseImagePlacementWizard {

    private static final String PANEL_FILE = "File";
    private static final String PANEL_BOOK_COLLECTIONS = "Book-Collections";

    private final AppLibrary mApp;
    private final ImagePlacementInfo mInfo;

    public ImagePlacementWizard(Window owner, AppLibrary app, Settings settings) {
        super(owner, getDialogTitle(), settings);

        mApp = app;
        mInfo = new ImagePlacementInfo();

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

        // The size comes from dialog units converted to pixels for this window, with a floor of
        // 600 by 400 pixels so a small font cannot shrink the dialog below that.
        int height = Math.max(400, unitConverter.dialogUnitYAsPixel(260, this));
        int width = Math.max(600, unitConverter.dialogUnitXAsPixel(320, this));
        setSize(width, height);

        setLocationRelativeTo(owner);

        // The pages are added before showFirstPage is called, so there is a page for it to show.
        addPages();
        showFirstPage();
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Image_Placement_Wizard_Title");
    }

    protected void addPages() {
        // Both pages are built around the same mInfo: the file page supplies the input file name
        // and the collections page supplies the book collections that the import later reads.
        ImagePlacementFilePage pageFile = new ImagePlacementFilePage(getSettings(), mInfo);
        addPage(pageFile, PANEL_FILE);
        ImagePlacementBookCollectionsPage pageBookCollections = new ImagePlacementBookCollectionsPage(getSettings(), getLibrary(), mInfo);
        addPage(pageBookCollections, PANEL_BOOK_COLLECTIONS);
    }

    @Override
    protected void goNext() {
        // On the final page, the placements are added before the dialog is marked successful and
        // hidden, so they already exist when the dialog closes.
        if (isFinalPage()) {
            processFileAndAddPlacements();
            setSuccessful(true);
            setVisible(false);
        } else {
            showNextPage();
        }
    }

    private void processFileAndAddPlacements() {
        // If the file does not exist, nothing is added, yet the dialog is still marked successful
        // afterwards.
        if (FileUtils.fileExists(mInfo.getInputFilename())) {
            Images illustrations = getLibrary().getAppConfig().getIllustrations();
            List<String> lines = FileUtils.readFileToStringList(mInfo.getInputFilename());
            for (String line: lines) {
                // A line is skipped if it is blank, starts with % or #, or contains no '|'
                // separator.
                if (StringUtils.isNotBlank(line) && !line.startsWith("%") && !line.startsWith("#") && line.contains("|")) {
                    // ALT TEXT|FILE|VERTICAL|POSITION|SIZE|CAPTION|REF||Copyright
                    // ALT TEXT|FILE|VERTICAL|POSITION|SIZE|CAPTION|REF
                    // MAT x.y|id=xxx pgpos="[t]" src="file.jpg" ref="MAT x.y"|...
                    String refStr, caption, filename, position, refCaption;
                    List<String> segments = StringUtils.split(line, '|');

                    // A line with exactly two segments whose second segment contains '=' is read
                    // in the attribute form "REF caption|attributes"; every other line is read as
                    // fixed pipe-separated columns.
                    if ((segments.size() == 2) && segments.get(1).contains("=")) {
                        String firstSegment = segments.get(0);
                        // The reference normally ends at the first space, but if that space comes
                        // before index 5 the reference contains a space itself, so the next space
                        // is used. For "MAT 5.3 The sermon", the spaces are at 3 and 7, giving ref
                        // "MAT 5.3" and caption "The sermon". With no space at all, spPos stays
                        // -1, so the whole segment is the ref and the caption is empty.
                        int spPos = firstSegment.indexOf(' ');
                        if (spPos < 5)
                            spPos = firstSegment.indexOf(' ', spPos + 1);
                        refStr = (spPos < 0) ? firstSegment : firstSegment.substring(0, spPos);
                        caption = (spPos < 0) ? "" : firstSegment.substring(spPos + 1);
                        // The file, page position and caption reference come from the src, pgpos
                        // and ref attributes, and any missing attribute defaults to an empty
                        // string.
                        SfmAttributes attrs = new SfmAttributes(segments.get(1));
                        filename = attrs.getAttributeValue("src", "");
                        position = attrs.getAttributeValue("pgpos", "");
                        refCaption = attrs.getAttributeValue("ref", "");
                    } else {
                        // In the column form, field 0 is the reference, 1 the file, 3 the
                        // position, 5 the caption and 6 the caption reference. Fields 2 and 4 are
                        // not read, and any column past the end of the line becomes empty.
                        refStr = (segments.size() > 0) ? segments.get(0).trim() : "";
                        filename = (segments.size() > 1) ? segments.get(1).trim() : "";
                        position = (segments.size() > 3) ? segments.get(3).trim() : "";
                        caption = (segments.size() > 5) ? segments.get(5).trim() : "";
                        refCaption = (segments.size() > 6) ? segments.get(6).trim() : "";
                    }

                    // Spaces in the reference become dots, so "MAT 5.3" is stored as "MAT.5.3".
                    refStr = refStr.replaceAll(" ", ".");
                    // Position text that contains a 't' puts the image before the reference; any
                    // other text, including an empty position, puts it after.
                    PlacementPosition pPos = ((position.contains("t")) ? PlacementPosition.BEFORE : PlacementPosition.AFTER);
                    // The caption reference is appended only when both parts are non-blank:
                    // caption "The sermon" with reference "MAT 5.3" gives "The sermon (MAT 5.3)".
                    if (StringUtils.isNotBlank(caption) && StringUtils.isNotBlank(refCaption))
                        caption += " (" + refCaption + ")";
                    // The file is matched against the known illustrations ignoring its extension,
                    // and a line naming an unknown file adds nothing.
                    Image image = illustrations.getImageFromFilenameIgnoringExt(filename);
                    if (image != null) {
                        // One placement is added per selected book collection, with the collection
                        // id and '|' prefixed to the reference, for example "C01|MAT.5.3". If no
                        // collection is selected, nothing is added.
                        for (BookCollection bc: mInfo.getBookCollections()) {
                            String bcRefStr = bc.getId() + "|" + refStr;
                            Placement placement = image.getPlacements().add(pPos, bcRefStr);
                            placement.setCaption(caption);
                        }
                    }
                }
            }
        }
    }

    private AppLibrary getLibrary() {
        return mApp;
    }

    protected CommonReaderSettings getSabSettings() {
        // The cast requires the settings passed to the constructor to be CommonReaderSettings; any
        // other type throws ClassCastException here.
        return (CommonReaderSettings)getSettings();
    }
}

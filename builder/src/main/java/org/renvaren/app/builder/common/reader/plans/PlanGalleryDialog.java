/*
 * Shows the plans found in the gallery folder from the settings, in a table that lets the user
 * pick plans to add. Only files named "plan-…" with a .txt extension are parsed, and they are
 * listed in case-insensitive filename order. The OK button is enabled only while the table reports
 * at least one plan to add. On OK, each chosen plan is copied into the library, and its plan file
 * and any image file are copied into the app's data "plans" folder.
 */
package org.renvaren.app.builder.common.reader.plans;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.plans.Plans;

/**
 * The Study Plan Gallery dialog
 */
public class PlanGalleryDialog extends BaseDialog {

    private final AppLibrary mLibrary;
    private final PlansTablePane mTable;

    /**
     * Create a new dialog.
     *
     * @param owner  The parent window.
     * @param settings The builder settings.
     * @param library The application library.
     */
    public PlanGalleryDialog(Window owner, CommonReaderSettings settings, AppLibrary library) {
        // The title comes from a static method, because an instance method cannot be called in the
        // super constructor call.
        super(owner, getDialogTitle());

        setSettings(settings);
        mLibrary = library;

        // Horizontal and vertical units for form layout
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

        // Dialog size
        int height = unitConverter.dialogUnitYAsPixel(270, this);
        int width = unitConverter.dialogUnitXAsPixel(400, this);
        setSize(width, height);
        setLocationRelativeTo(owner);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
        setContentPane(mainPanel);

        // Main Panel
        mTable = new PlansTablePane(library, settings, true);
        mainPanel.add(mTable, BorderLayout.CENTER);
        // Every change of selection in the table re-evaluates whether OK can be pressed.
        mTable.setPlanSelectionListener(this::updateButtons);
        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
        
        // Runs last, because it fills mTable and calls updateButtons, which needs the OK button
        // made by buildOkCancelButtonPanel.
        initialiseDialog();
    }

    /**
     * Add the selected plans when the OK button is clicked.
     */
    @Override
    protected void confirm() {
        // The flag is set before the copying, so a completed confirm always reports success.
        mSuccess = true;
        setVisible(false);
        
        String sourcePlansDir = getPlanGalleryDir();
        String destDir = getPlansDataFolder();
        FileUtils.makeDirectories(destDir);

        // loop through the table selections and copy the checked plans
        Plans plans = mTable.getPlansToAdd();
        for (Plan plan : plans) {
            // The library gets its own Plan built from the gallery one, rather than the gallery
            // table's instance.
            Plan newPlan = new Plan(plan); // copy the plan
            getLibrary().getPlans().add(newPlan);

            // copy the plan file
            String srcPlanFilename = FileUtils.fileSep(sourcePlansDir, plan.getPlanFilename());
            String dstPlanFilename = FileUtils.fileSep(destDir, plan.getPlanFilename());
            FileUtils.copy(srcPlanFilename, dstPlanFilename);

            // also copy its image file if it has one
            if (plan.hasImage()) {
                String srcImageFilename = FileUtils.fileSep(sourcePlansDir, plan.getImage().getFilename());
                // The image keeps its filename exactly as the plan names it, and the gallery
                // folder is also its source.
                String dstImageFilename = FileUtils.fileSep(destDir, plan.getImage().getFilename());
                FileUtils.copy(srcImageFilename, dstImageFilename);
            }
        }
    }

    private String getPlanGalleryDir() {
        // The cast works because the constructor only accepts CommonReaderSettings.
        return ((CommonReaderSettings) getSettings()).getPlansDir();
    }
    
    private String getPlansDataFolder() {
        return FileUtils.fileSep(getLibrary().getDataDir(), "plans");
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }

    /** initialise the list of plans in the gallery */
    private void initialiseDialog() {
        Plans plans = new Plans();
        String plansDir = getPlanGalleryDir();
        List<String> planFilenames = FileUtils.getFilenameList(plansDir);

        // sort the list
        planFilenames.sort(String.CASE_INSENSITIVE_ORDER);

        PlanParser parser = new PlanParser(getLibrary());
        for (String planFilename : planFilenames) {
            String ext = FileUtils.getFilenameExt(planFilename);
            // Files not starting with "plan-" or not ending in .txt (case-insensitive) are
            // ignored. For example, "Plan-1.txt" is skipped because the prefix check is
            // case-sensitive.
            if (planFilename.startsWith("plan-") && ext.equalsIgnoreCase("txt")) {
                String srcFilename = FileUtils.fileSep(plansDir, planFilename);
                List<String> lines = FileUtils.readFileToStringList(srcFilename);
                // Unreadable files are left out of the gallery without an error.
                if (lines != null) {
                    Plan plan = new Plan();
                    parser.loadPlanFromStringList(plan, lines);
                    plan.setPlanFilename(FileUtils.filenameWithoutPath(srcFilename));
                    plans.add(plan);
                }
            }
        }
        
        mTable.setPlans(plans);
        mTable.updateTable();
        updateButtons();
    }
    
    private void updateButtons() {
        Plans plans = mTable.getPlansToAdd();
        JButton btnOK = getOkButton();
        // OK stays disabled until at least one plan is chosen, so confirm never runs with an empty
        // selection.
        btnOK.setEnabled(!plans.isEmpty());
    }

    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Plan_Gallery_Dialog_Title");
    }

}

/*
 * Shows a small progress window while build files are written on a SwingWorker thread.
 * writeFilesForAppBuild stores the app, platform, build type and index in fields, hands the
 * callback to the AppWriter and starts AppWriterWorker. That worker reads those fields, records
 * the returned script filename for getScriptFilename, then hides the dialog and sets the success
 * flag on the event thread. The updateProgress methods drive the label and a 0 to 100 bar,
 * switching between indeterminate and percentage display. runInBackground runs any other task
 * behind the same dialog and hands back its result.
 */
package org.renvaren.app.builder.common.writer;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppWriterProgressDialog extends BaseDialog {

    private final JLabel mAppNameLabel;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;

    private AppWriter mWriter;
    private AppDefinition mApp;
    private AppPlatform mPlatform;
    private AppBuildType mAppBuildType;
    private int mIndex;
    private String mScriptFilename;
    private final Settings mSettings;

    public AppWriterProgressDialog(Window window, String title, Settings settings) {
        super(window, title);
        mSettings = settings;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);
        JPanel formPanel = new JPanel();

        // Three columns (gap, growing content, gap) and seven rows; a constraint such as "2, 4, 1,
        // 1" means column 2, row 4, spanning one column and one row.
        final FormLayout layout = new FormLayout(
                "12dlu, " /* |gap Column 1 */
                        + "10dlu:grow, " /* Column 2 | progress */
                        + "12dlu, ", /* gap Column 3| */
                "12dlu, " /* Row 1 | gap */
                        + "12dlu, " /* Row 2 | app name label */
                        + "6dlu, " /* Row 3 | gap */
                        + "12dlu, " /* Row 4 | message */
                        + "0dlu, " /* Row 5 | gap extra for message with mixed fonts */
                        + "18dlu, " /* Row 6 | progress */
                        + "15dlu" /* Row 7 | progress label gap */
        );

        formPanel.setLayout(layout);

        mAppNameLabel = buildBoldLabel("");
        formPanel.add(mAppNameLabel, "2, 2, 1, 1");

        mProgressLabel = buildLabel(getString("Build_Progress_Writing_Files"));
        formPanel.add(mProgressLabel, "2, 4, 1, 1");

        mProgressBar = new JProgressBar(0, 100);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());

        // Also set the program color as the default progress bar color.
        UIManager.put("ProgressBar.foreground", settings.getProgramColor());

        formPanel.add(mProgressBar, "2, 6, 1, 1");

        mainPanel.add(formPanel, BorderLayout.PAGE_START);

        // The size is given as 280 by 106 dialog units and converted to pixels by the base
        // dialog's helpers.
        int usedWidth = dialogUnitXToPixels(280);
        int usedHeight = dialogUnitYToPixels(106);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);
    }

    public void setIndeterminateProgress(String message) {
        setIndeterminateProgress(message, "");
    }

    public void setIndeterminateProgress(String message, String appName) {
        setAppName(appName);
        updateProgressLabel(message);
        // Turning off the painted string hides the percentage text while the bar animates without
        // a value.
        mProgressBar.setStringPainted(false);
        mProgressBar.setIndeterminate(true);
    }

    public void setAppName(String appName) {
        // A blank name hides the label instead of leaving an empty line above the message.
        boolean hasAppName = StringUtils.isNotBlank(appName);
        mAppNameLabel.setText(hasAppName ? appName : "");
        mAppNameLabel.setVisible(hasAppName);
    }

    public void writeFilesForAppBuild(AppWriter writer, AppDefinition app, AppPlatform platform,
                                      AppBuildType appBuildType, int index,
                                      AppWriterCallback callback) {
        mWriter = writer;
        mApp = app;
        mPlatform = platform;
        mAppBuildType = appBuildType;
        mIndex = index;
        mAppNameLabel.setText(mApp.getAppName());
        mWriter.setCallback(callback);

        AppWriterWorker worker = new AppWriterWorker(this);
        worker.execute();
    }

    public void updateProgress(String message) {
        updateProgressLabel(message);
    }

    /**
     * Any update that carries a percentage switches the bar back to determinate mode and restores
     * the percentage text turned off by setIndeterminateProgress.
     */
    public void updateProgress(String message, int percentCurrent) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setStringPainted(true);
        updateProgressLabel(message);
        mProgressBar.setValue(percentCurrent);
    }

    public void updateProgress(int percentCurrent) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setStringPainted(true);
        mProgressBar.setValue(percentCurrent);
    }

    private void updateProgressLabel(String message) {
        mProgressLabel.setText(message);
        updateProgressLabelFont(message);
    }

    /**
     * When the label's current font cannot render the message, a font of the same size is
     * requested from FontFileManager. It is applied only if it can render the message, and it
     * stays on the label for later messages.
     */
    private void updateProgressLabelFont(String message) {
        Font font = mProgressLabel.getFont();
        if (!FontUtils.canDisplay(font, message)) {
            FontFileManager fontMgr = new FontFileManager(null, mSettings);
            Font cFont = fontMgr.getCustomFontForText(message, font.getSize());
            if (FontUtils.canDisplay(cFont, message)) {
                mProgressLabel.setFont(cFont);
            }
        }
    }

    public String getScriptFilename() {
        return mScriptFilename;
    }

    /**
     * The task starts before the dialog is shown, and done() hides the dialog when the task ends.
     * getResult then waits on SwingWorker.get and returns null if the task threw or was cancelled.
     */
    public <T> T runInBackground(Supplier<T> task) {
        BackgroundWorker<T> worker = new BackgroundWorker<>(task);
        worker.execute();
        setVisible(true);
        return worker.getResult();
    }

    private class BackgroundWorker<T> extends SwingWorker<T, Void> {
        private final Supplier<T> mTask;

        BackgroundWorker(Supplier<T> task) {
            mTask = task;
        }

        @Override
        protected T doInBackground() {
            return mTask.get();
        }

        @Override
        protected void done() {
            // Hide the dialog once the task is complete
            setVisible(false);
        }

        /**
         * get throws when the task failed, was cancelled or the wait was interrupted; every case
         * is printed and turned into null, the same value a task may return normally.
         */
        T getResult() {
            try {
                return get();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The parent component only anchors the error message box; writeFilesForAppBuild passes the
     * dialog itself.
     */
    public class AppWriterWorker extends SwingWorker<Integer, Void> {
        private final Component parentComponent;

        public AppWriterWorker(Component parentComponent) {
            this.parentComponent = parentComponent;
        }

        @Override
        public Integer doInBackground() {
            try {
                // Runs off the event thread, reading the fields set in writeFilesForAppBuild; on
                // failure, mScriptFilename keeps its earlier value.
                mScriptFilename = mWriter.writeFilesForAppBuild(mApp, mPlatform, mAppBuildType, mIndex);
                // Hiding the dialog and setting the flag are queued to the event thread, because
                // Swing components should only be touched there.
                SwingUtilities.invokeLater(() -> {
                    setVisible(false);
                    setSuccessful(true);
                });
            } catch(Exception e) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this.parentComponent, e.getMessage());
                    setVisible(false);
                    setSuccessful(false);
                });
                // Returns 1 for failure and 0 for success; this class never reads the value.
                return 1;
            }
            return 0;
        }
    }

}

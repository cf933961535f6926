/*
 * Shows a read-only log window for one publishing operation chosen by Mode. Making the dialog
 * visible starts a SwingWorker, which builds an AppPublishingWorker from the settings and access
 * token and dispatches on the mode. Every status, error and completion message goes through
 * publish(), so process() appends it to the text area on the event thread. mApp, or for GET the
 * project URL and local path, must be set through the setters before setVisible(true), because the
 * background thread reads them once it starts. When the worker reaches DONE, the cancel button is
 * relabelled as a close button.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class PublishSendReceiveDialog extends BaseDialog {
    /**
     * SEND and SEND_REBUILD both call sendApp and differ only in the boolean flag passed. RECEIVE
     * and GET share a dialog title, but GET works from a project URL and local path instead of an
     * AppDefinition.
     */
    public enum Mode {
        SEND,
        RECEIVE,
        GET,
        STATUS,
        SEND_REBUILD
    }

    private final Mode mMode;
    private final JTextArea txtStatus;

    /**
     * Holds the running worker and is reset to null by the DONE listener, so it is non-null only
     * while an operation is in flight.
     */
    private SendReceiveWorker mWorker;
    private final String mAccessToken;
    /**
     * Read only in GET mode, where it is passed to getApp together with mLocalPath.
     */
    private String mProjectUrl;
    private String mLocalPath;
    /**
     * Passed to the publishing worker for every mode except GET.
     */
    private AppDefinition mApp;

    public PublishSendReceiveDialog(Window window,
                                    PublishSendReceiveDialog.Mode mode,
                                    Settings settings,
                                    String accessToken)
    {
        super(window, getDialogTitle(mode));
        setSettings(settings);
        mAccessToken = accessToken;

        mMode = mode;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);
        JPanel buttonPanel = buildCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        JPanel topPanel = new JPanel();
        // Three columns give a 12dlu margin on each side, and the middle column grows. The info
        // label goes in column 2, row 2.
        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 2dlu");
        topPanel.setLayout(layout);
        JLabel lbl = buildMultiLineLabel(getString("Publish_App_Publishing_Service_Send_Receive_Dialog_Info"));
        topPanel.add(lbl, "2, 2, 1, 1");

        mainPanel.add(topPanel, BorderLayout.NORTH);

        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        // The initial size is 480 by 290 dialog units (240 + 50), converted to pixels for this
        // dialog's font, so the window scales with font size.
        int usedWidth = unitConverter.dialogUnitXAsPixel(480, this);
        int usedHeight = unitConverter.dialogUnitYAsPixel(240, this) +
                unitConverter.dialogUnitYAsPixel(50, this);
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(window);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        Border bdrMarginVpad = new EmptyBorder(6, 16, 0, 12); // top, left, bottom, right
        bottomPanel.setBorder(bdrMarginVpad);

        mainPanel.add(bottomPanel, BorderLayout.CENTER);

        txtStatus = buildTextArea(null);
        // Read-only so that the text area only shows what the worker appends.
        txtStatus.setEditable(false);
        txtStatus.setFont (new java.awt.Font(Font.MONOSPACED, Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(txtStatus);
        bottomPanel.add(scrollPane, BorderLayout.CENTER);

        setResizable(true);
    }

    public void setAppDefintion(AppDefinition app) {
        mApp = app;
    }

    public void setGetLocation(String projectUrl, String localPath) {
        mProjectUrl = projectUrl;
        mLocalPath = localPath;
    }

    /**
     * Calling execute before super.setVisible means the worker is already running when the window
     * appears. Each call with true starts a fresh worker.
     */
    @Override
    public void setVisible(boolean value) {
        if (value) {
            execute();
        }
        super.setVisible(value);
    }

    /**
     * Static because it is evaluated inside the super(...) call, before the instance exists. An
     * unmatched mode would leave the title empty.
     */
    private static String getDialogTitle(Mode mode) {
        String title = "";
        switch (mode) {
            case SEND:
                title = StringManager.INSTANCE.getString("Publish_App_Publishing_Service_Send_Dialog_Title");
                break;
            case RECEIVE:
            case GET:
                title = StringManager.INSTANCE.getString("Publish_App_Publishing_Service_Receive_Dialog_Title");
                break;
            case STATUS:
                title = StringManager.INSTANCE.getString("Publish_App_Publishing_Service_Status_Dialog_Title");
                break;
            case SEND_REBUILD:
                title = StringManager.INSTANCE.getString("Publish_App_Publishing_Service_Send_Rebuild_Dialog_Title");
                break;
        }

        return title;
    }

    private void execute() {
        mWorker = new SendReceiveWorker();
        // SwingWorker fires these property events on the event thread, so the listener can touch
        // Swing components directly. Progress events are ignored.
        mWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                switch (event.getPropertyName()) {
                    case "progress":
                        break;
                    case "state":
                        switch ((SwingWorker.StateValue) event.getNewValue()) {
                            case DONE:
                                // mWorker is cleared before the button changes, so it no longer
                                // refers to a finished worker.
                                mWorker = null;
                                updateOnComplete();
                                return;
                        }
                }
            }
        });
        mWorker.execute();
    }

    private void updateOnComplete() {
        // Only the label changes. The button still calls cancel(), which hides the dialog.
        getCancelButton().setText(getString("Button_Close"));
    }

    @Override
    protected void cancel() {
        setVisible(false);
    }

    /**
     * The Integer result is always 1 and is not read. The String chunks are the log lines shown in
     * txtStatus.
     */
    protected class SendReceiveWorker extends SwingWorker<Integer, String> {
        /**
         * Both flags are written by the callback and read in onComplete, so a timeout or error
         * reported earlier suppresses the success message.
         */
        protected boolean timeout = false;
        protected Exception error = null;
        @Override
        protected Integer doInBackground() throws Exception {
        	AppPublishingWorker worker = new AppPublishingWorker(getSettings());
            worker.setIdToken(mAccessToken);

            AppRepositoryCallback callback = new AppRepositoryCallback() {
                @Override
                public void onTimeout() {
                    timeout = true;
                    this.processMessage("ERROR: Timed out.");
                }

                @Override
                public boolean shouldIncludeFile(Path filepath) {
                    // Returning true includes every file the publishing worker asks about.
                    return true;
                }

                @Override
                public void onStatus(String message) {
                    this.processMessage(message);
                }

                @Override
                public void onError(Exception e) {
                    error = e;

                    // An error with a blank message is still recorded, so it blocks success, but
                    // nothing is printed for it.
                    if (StringUtils.isNotBlank(e.getMessage())) {
                        String prepend = "ERROR: ";
                        this.processMessage(prepend + e.getMessage());
                    }
                }

                @Override
                public void onComplete() {
                    if (!timeout && error == null) {
                        // Success is set only when neither onTimeout nor onError ran before
                        // onComplete.
                        setSuccessful(true);
                        this.processMessage("-------");
                        processMessage(getString("Publish_App_Publishing_Service_Send_Receive_Dialog_Completed"));
                    }
                }

                private void processMessage(String message) {
                    // publish can be called from the background thread. SwingWorker batches the
                    // messages and hands them to process() on the event thread.
                    SendReceiveWorker.this.publish(message);
                }
            };

            switch (mMode) {
                case SEND:
                    worker.sendApp(mApp, false, callback);
                    break;
                case RECEIVE:
                    worker.receiveApp(mApp, callback);
                    break;
                case GET:
                    worker.getApp(mProjectUrl, mLocalPath, callback);
                    break;
                case STATUS:
                    worker.getStatus(mApp, callback);
                    break;
                case SEND_REBUILD:
                    worker.sendApp(mApp, true, callback);
                    break;
            }

            return 1;
        }

        @Override
        protected void process(List<String> chunks) {
            // will be called on the EDT
            // update text area with chunks of text data
            for (String string: chunks) {
                // One line per message, so the messages passed to publish carry no trailing
                // newline.
                txtStatus.append(string);
                txtStatus.append("\n");
            }
        }
    }
}

/*
 * Hosts audio settings as tabs around a file-source tab for audio, with subclass hooks for tabs
 * before and after it. update() hands the current app definition and the stored loading listener
 * to that file-source panel and refreshes its table. A simple-view flag, starting true, notifies
 * subclasses only when it changes.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.AudioVideoType;

public abstract class BaseAudioPanel extends BasePanel {

    private final FileSourcePanel mFileSourcePanel;
    private AppNeedsLoadingListener mAppNeedsLoadingListener;
    private boolean mSimpleView = true;

    public BaseAudioPanel(Settings settings) {
        super(settings);
        setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
        // Hooks run during the constructor, so the tab order is before-hooks, File Source,
        // after-hooks.
        addTabsBefore(tabbedPane);

        mFileSourcePanel = new FileSourcePanel(settings, AudioVideoType.AUDIO);
        tabbedPane.addTab(getString("File_Source"), mFileSourcePanel);
        addTabsAfter(tabbedPane);

        add(tabbedPane, BorderLayout.CENTER);
    }

    protected void addTabsBefore(JTabbedPane tabbedPane) {
        // do nothing; override in derived classes
    }

    protected void addTabsAfter(JTabbedPane tabbedPane) {
        // do nothing; override in derived classes
    }

    protected boolean isSimpleView() {
        return mSimpleView;
    }

    @Override
    public void setSimpleView(boolean isSimple) {
        // Repeated calls with the same value do nothing, so onSimpleViewChanged fires only on a
        // real toggle.
        if (mSimpleView != isSimple) {
            mSimpleView = isSimple;
            onSimpleViewChanged();
        }
    }

    protected void onSimpleViewChanged() {
        // do nothing; override in derived classes
    }

    @Override
    public void update() {
        mFileSourcePanel.setAppDefinition(getAppDefinition());
        // The listener is copied at update time; set it before update() or the file panel keeps
        // the older value, possibly null.
        mFileSourcePanel.setListener(getAppNeedsLoadingListener());
        mFileSourcePanel.updateTable();
    }

    public AppNeedsLoadingListener getAppNeedsLoadingListener() {
        return mAppNeedsLoadingListener;
    }

    public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener) {
        mAppNeedsLoadingListener = listener;
    }
}

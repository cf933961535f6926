/*
 * Base for tabbed navigation settings panels. Subclasses add their tabs in updateTabs, attach the
 * shared listeners to their controls and fill in the two feature hooks. Any change to a control
 * calls save, which lets the subclass write into the app config features and marks the app
 * modified only if that changed them. update works the other way, with listeners paused, so that
 * filling the controls triggers no save.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Features;

/**
 * Base class for the book navigation panels, which show their settings in tabs.
 */
public abstract class BaseBookNavigationPanel extends BaseCommonReaderPanel {
    
    private final JTabbedPane mTabs;
    
    /**
     * Hides the field of the same name in BaseCommonReaderPanel; save and update in this class,
     * and subclasses of it, use this one.
     */
    protected boolean mPauseListeners = false;
    protected ActionListener mActionListener;
    protected DocumentListener mDocumentListener;
    
    public BaseBookNavigationPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());
        
        mActionListener = (ActionEvent e) -> {
            save();
        };
        
        mDocumentListener = (SimpleDocumentListener) (DocumentEvent e) -> {
            save();
        };
        
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3,0,0,0));
        add(mTabs, BorderLayout.CENTER);
        
        // Called from the base constructor, so an override runs before the subclass's own field
        // initializers have run.
        updateTabs();
    }

    protected void updateTabs() {
    }

    protected JTabbedPane getTabs() {
        return mTabs;
    }

    protected TabTypesFeaturesPanel buildTabTypesPanel() {
        return new TabTypesFeaturesPanel((CommonReaderSettings)getSettings());
    }

    protected void enableOrDisableControls() {
    }
    
    protected void save() {
        if (hasAppDefinition() && !mPauseListeners) {
            Features features = getAppDefinition().getAppConfig().getFeatures();
            // Built from the current features before the subclass writes to them, so the equals
            // check below can tell whether anything changed.
            Features savedFeatures = new Features(features);
            
            saveProgramSpecificFeatures(features);
            
            // If any features were changed then set the modified flag.
            if (!features.equals(savedFeatures)) {
                getAppDefinition().setModified();
            }
            
            enableOrDisableControls();
        }
    }
        
    @Override
    public void update() {
        mPauseListeners = true;
        Features features = getAppDefinition().getAppConfig().getFeatures();
        
        updateProgramSpecificFeatures(features);
        
        enableOrDisableControls();

        mPauseListeners = false;
    }
    
    protected void saveProgramSpecificFeatures(Features features) {
    }

    protected void updateProgramSpecificFeatures(Features features) {
    }
}

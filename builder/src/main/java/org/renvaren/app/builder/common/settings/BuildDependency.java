/*
 * Describes one build dependency by its component string, with a platform flag that defaults to
 * false and a list of modules to exclude that is created lazily.
 */
package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;
import java.util.List;

public class BuildDependency {

    private String mComponent;
    private List<String> mExcludeModules;
    private boolean mPlatform = false;

    public String getComponent() { return mComponent; }

    public void setComponent(String component) { mComponent = component; }

    public boolean hasExcludeModule(){
        return mExcludeModules != null && !mExcludeModules.isEmpty();
    }

    /**
     * Creates the list on first call, so excludeModule can append without a null check, while
     * hasExcludeModule stays false until something is added.
     */
    public List<String> getExcludeModules(){
        if(mExcludeModules == null){
            mExcludeModules = new ArrayList<>();
        }
        return mExcludeModules;
    }

    public void excludeModule(String module){
        getExcludeModules().add(module);
    }

    public boolean isLocalBinary(){
        // Decided by the suffix alone, and mComponent must already be set or endsWith throws.
        return mComponent.endsWith("aar") || mComponent.endsWith("jar");
    }

    public String getLocalBinaryFilename(){
        String name = mComponent;
        if(mComponent.contains(":")){
            // Worked example: "org.sample:lib-name:1.2@aar" becomes "lib-name.aar". The pattern
            // only covers lowercase letters, digits, dots and hyphens, so text it does not match
            // is returned unchanged, as is any component without a colon.
            name = mComponent.replaceAll("[.a-z0-9]*?:([-a-z0-9]*?)(:[.0-9]+)?@(jar|aar)", "$1.$3");
        }
        return name;
    }

    public boolean isPlatform(){
        return mPlatform;
    }

    public void setPlatform(boolean value){
        mPlatform = value;
    }
}

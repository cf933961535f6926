/*
 * Holds a build's dependency list and builds each entry from a component string, optionally
 * marking it as platform. The new entry is returned so the caller can refine it further.
 */
package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;

public class BuildDependencies extends ArrayList<BuildDependency> {

    /**
     * Named value to pass as the platform argument of add(String, boolean).
     */
    public static final boolean PLATFORM = true;

    public BuildDependencies(){
    }
    
    public BuildDependency add(String dep){
        BuildDependency dependency = new BuildDependency();
        dependency.setComponent(dep);
        add(dependency);
        return dependency;
    }

    public BuildDependency add(String dep, boolean platform) {
        BuildDependency dependency = add(dep);
        dependency.setPlatform(platform);
        return dependency;
    }
}

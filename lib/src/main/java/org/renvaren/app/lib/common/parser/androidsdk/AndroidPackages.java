package org.renvaren.app.lib.common.parser.androidsdk;

import java.util.ArrayList;

/**
 * A named list type for the packages that share a path.
 */
public class AndroidPackages extends ArrayList<AndroidPackage> {
    // no other special code needed
}

/*
 * Holds the files compareFiles found: CopySrc to copy from the source and DeleteDest to remove
 * from the destination.
 */
package org.renvaren.app.builder.common.utils;

import java.util.List;

public class FolderCompareResult {
    public final List<FolderCompareInfo> CopySrc;
    public final List<FolderCompareInfo> DeleteDest;

    public FolderCompareResult(List<FolderCompareInfo> copySrc, List<FolderCompareInfo> deleteDest) {
        CopySrc = copySrc;
        DeleteDest = deleteDest;
    }
}

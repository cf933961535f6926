package org.renvaren.app.lib.common.media;

import java.util.ArrayList;

/**
 * Media Processing Tasks.
 */
public class MediaProcessingTasks extends ArrayList<MediaProcessingTask> {
}

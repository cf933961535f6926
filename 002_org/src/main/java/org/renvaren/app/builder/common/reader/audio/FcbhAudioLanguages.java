package org.renvaren.app.builder.common.reader.audio;

import java.util.ArrayList;

/**
 * This class implements a list of FCBH Audio Language objects.
 */
class FcbhAudioLanguages extends ArrayList<FcbhAudioLanguage> {
}

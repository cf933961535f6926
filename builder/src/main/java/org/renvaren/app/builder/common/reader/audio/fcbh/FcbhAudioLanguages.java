/*
 * A named list of audio languages, indexed in step with the items of FcbhAudioLanguageComboBox.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;

class FcbhAudioLanguages extends ArrayList<FcbhAudioLanguage> {
}

/*
 * Read-only view of one fileset row, giving its ids, languages and book ids.
 */
package org.renvaren.app.builder.common.reader.biblebrain;

import java.util.Collection;
import java.util.List;

public interface BibleBrainRow {
	public String getFilesetId();
	public String getBibleId();
	public List<?> getLanguages();
	public Collection<String> getBookIds();
}

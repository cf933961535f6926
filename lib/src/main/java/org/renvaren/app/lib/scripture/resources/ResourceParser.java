package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class ResourceParser {

	private final AppLibrary mLibrary;
	
	public ResourceParser(AppLibrary library) {
		mLibrary = library;
	}
	
	public void loadResourcesFromStringList(ResourceCollection resourceCollection, List<String> lines) {
		ResourceItems resourceItems = resourceCollection.getResourceItems();
		Element currentElement = null;
		ResourceItem currentItem = null;
		boolean firstLine = true;
		String indexStr = "";
		Markers markers = getMarkers();

		resourceItems.clear();
		for (String line: lines) {
			if (firstLine) {
				// Only the first line can carry a byte order mark, so it is stripped once.
				line = StringUtils.removeUTF8BOM(line);
				firstLine = false;
			}
			String marker;
			String content;
			if (line.startsWith("\\")) {
				int spPos = line.indexOf(" ");
				if (spPos > 0) {
					marker = line.substring(1, spPos);
					// Content begins after the backslash, the marker and one space; e.g. "\title
					// Gospel" gives marker "title", start 7 and content "Gospel".
					int start = marker.length() + 2;
					int lineLength = line.length();
					// For rid and aid the first word after the marker is the index, e.g. "\rid  42
					// Lion" gives index "42" and content "Lion", with the spaces around the index
					// skipped.
					if (isMarkerTakesIndex(marker)) {
						indexStr = "";
						while (start < lineLength && line.charAt(start) == ' ')
							start++;
						while (start < lineLength && line.charAt(start) != ' ') {
							indexStr += line.charAt(start);
							start++;
						}
						while (start < lineLength && line.charAt(start) == ' ')
							start++;
						content = line.substring(start);
					} else {
						if (start <= lineLength) {
							content = line.substring(start);
						} else {
							content = "";
						}
						indexStr = "";
						Marker markerDef = markers.getFromName(marker);
						// Inline or starred markers at line start count as text: the marker is put
						// back in front of the content and cleared, so the whole line is appended
						// to the current element.
						if (Marker.isInline(markerDef) || marker.contains("*")) {
							content = "\\" + marker + " " + content;
							marker = "";
						}
					}
				} else {
					// A line holding only a marker and no space, such as "\b", gives empty
					// content.
					marker = line.substring(1);
					content = "";
				}
			} else {
				marker = "";
				content = line;
			}
			if (StringUtils.isNotBlank(marker)) {
				Marker markerDef = markers.getFromName(marker);
				EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
				if (marker.equalsIgnoreCase("rid")) {
					currentItem = new ResourceItem();
					currentItem.setId(indexStr);
					resourceItems.add(currentItem);
				} else if (marker.equalsIgnoreCase("aid")) {
					// The reference id is only set once an item exists; an earlier aid is ignored.
					if (currentItem != null)
						resourceItems.setReferenceId(currentItem, indexStr);
				} else if (marker.equalsIgnoreCase("rname")) {
					// A new item is started when there is none yet or the current one already
					// reports content.
					if (currentItem == null || currentItem.hasContent()) {
						currentItem = new ResourceItem();
						resourceItems.add(currentItem);
					}
					currentItem.setName(content);
				} else if (marker.equalsIgnoreCase("ref")) {
					if (currentItem == null || currentItem.hasContent()) {
						currentItem = new ResourceItem();
						resourceItems.add(currentItem);
					}
					currentItem.setReference(new Reference(content));
				} else if (marker.equalsIgnoreCase("title")) {
					resourceCollection.setTitle(content);
				} else if (marker.equalsIgnoreCase("copyright")) {
					resourceCollection.setCopyright(content);
				} else if (!markerTypes.isEmpty()) {
					if (currentItem != null) {
						currentElement = currentItem.getElements().addElement(marker, content);
					}
				}
			} else {
				// Blank unmarked lines add nothing to the element.
				if (currentElement != null && StringUtils.isNotBlank(content)) {
					currentElement.appendContent(content);
				}
			}
		}
		resourceCollection.setItemCount(resourceItems.size());
	}
	
	private boolean isMarkerTakesIndex(String marker) {
		return marker.equalsIgnoreCase("rid") || marker.equalsIgnoreCase("aid");
	}
	
	private Markers getMarkers() {
		return mLibrary.getConfig().getMarkers();
	}
}

package org.ebml;

import java.util.ArrayList;
import java.util.List;

import org.ebml.io.DataWriter;

/**
 * An EBML element whose data is a sequence of child elements.
 */
public class MasterElement extends Element {
	private final List<Element> children = new ArrayList<>();

	public MasterElement(long id) {
		super(id);
	}

	public void addChildElement(Element child) {
		children.add(child);
	}

	public List<Element> getChildren() {
		return children;
	}

	@Override
	public long getDataSize() {
		long size = 0;
		for (Element child : children) {
			size += child.getTotalSize();
		}
		return size;
	}

	@Override
	public long writeElement(DataWriter writer) {
		long written = writeHeader(writer, getDataSize());
		for (Element child : children) {
			written += child.writeElement(writer);
		}
		return written;
	}
}

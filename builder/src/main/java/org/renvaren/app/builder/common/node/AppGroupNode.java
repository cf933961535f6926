/*
 * Label-only node that names a group. It is built with a null app definition and keeps the base
 * class's null page id.
 */
package org.renvaren.app.builder.common.node;

public class AppGroupNode extends BaseNode {
    private final String mGroup;
    public AppGroupNode(String group) {
        super(null);
        this.mGroup = group;
    }
    @Override
    public String toString() { return this.mGroup; }

    public String getGroup() { return this.mGroup; }
}

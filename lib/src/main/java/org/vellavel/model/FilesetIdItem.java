/*
 * Record holding a single fileset identifier string.
 */
package org.vellavel.model;

public class FilesetIdItem {
    public String fileset_id;
}

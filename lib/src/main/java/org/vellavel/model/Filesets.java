/*
 * Wrapper holding a list of Fileset records in its data field.
 */
package org.vellavel.model;

import java.util.List;

public class Filesets {
    public List<Fileset> data;
}

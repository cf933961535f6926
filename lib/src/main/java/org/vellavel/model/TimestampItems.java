/*
 * Wrapper holding a list of TimestampItem records in its data field.
 */
package org.vellavel.model;

import java.util.List;

public class TimestampItems {
    public List<TimestampItem> data;
}

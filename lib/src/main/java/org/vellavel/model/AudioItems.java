/*
 * Wrapper holding a list of AudioItem records in its data field.
 */
package org.vellavel.model;

import java.util.List;

public class AudioItems {

    public List<AudioItem> data;
}

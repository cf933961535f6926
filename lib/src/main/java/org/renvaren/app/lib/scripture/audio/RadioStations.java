/*
 * A list of radio stations with helpers to add a station by id and to find one by id.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class RadioStations extends ArrayList<RadioStation> {

    public RadioStation add(String id) {
        RadioStation station = new RadioStation(id);
        add(station);
        return station;
    }

    /**
     * Scans in list order and returns the first station with an equal id. It gives null for a
     * blank id or when no station matches.
     */
    public RadioStation getFromId(String id) {
        RadioStation result = null;

        if (StringUtils.isNotBlank(id)) {
            for (RadioStation station : this) {
                if (station.getId().equals(id)) {
                    result = station;
                    break;
                }
            }
        }
        return result;
    }
}

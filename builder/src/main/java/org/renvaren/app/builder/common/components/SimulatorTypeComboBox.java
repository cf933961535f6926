/*
 * Fills a combo box with the x86_64 iPhone and iPad simulators reported by simctl and preselects
 * the booted one. The constructor runs updateAvailableSimulatorTypes immediately, which reads the
 * device list, sorts it by SimulatorType's ordering and rebuilds the items. The booted entry is
 * also kept in mBooted for callers. Off a Mac the list is empty, so the box has no items and
 * getBooted returns null.
 */
package org.renvaren.app.builder.common.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SimulatorTypeComboBox extends JComboBox<SimulatorType> {

  final private Settings mSettings;
  private SimulatorType mBooted = null;

  public SimulatorTypeComboBox(Settings settings) {
    mSettings = settings;
    updateAvailableSimulatorTypes();
  }

  public SimulatorType getBooted() {
    return mBooted;
  }

  public void updateAvailableSimulatorTypes() {
    // check to see which simulators are available
    ArrayList<SimulatorType> types = getAvailableSimulatorTypes();
    // sort by preference
    Collections.sort(types);
    // clear any existing items
    this.removeAllItems();
    // Reset before repopulating, so a refresh with no booted simulator leaves null rather than an
    // entry that is no longer listed.
    mBooted = null;
    // add the x86_64 simulators
    for (SimulatorType type : types) {
      if (type.getArchitecture().compareTo("x86_64") == 0) {
        this.addItem(type);
        // preselect booted
        if (type.getStatus().compareToIgnoreCase("Booted") == 0) {
          // If several x86_64 simulators report Booted, the last one in sorted order ends up
          // selected and stored.
          this.setSelectedItem(type);
          mBooted = type;
        }
      }
    }
  }

  private ArrayList<SimulatorType> getAvailableSimulatorTypes() {
    ArrayList<SimulatorType> result = new ArrayList<>();

    // Quoted because the path is placed inside a single sh -c command string.
    String simctl = StringUtils.quoteString(mSettings.getBuildEnv().getSimCtlPath());

    if (OsUtils.isMac()) {
      // list the available iPhone and iPad simulators
      String[] cmdArray = new String[] { "/bin/sh", "-c", simctl + " --simulators list | egrep -v unavailable | egrep 'iPhone|iPad'" };
      List<String> lines = FileUtils.executeCommandToStringList(cmdArray);
      for (String line : lines) {
        // cols used: uuid | name | status | (skipped) | version | arch
        String[] parts = line.split(" \\| ");
        String deviceId = parts[0];
        String displayName = parts[1];
        String status = parts[2];
        String version = parts[4];
        String arch = parts[5];
        SimulatorType type = new SimulatorType(displayName, deviceId, status, version, arch);
        result.add(type);
      }
    }
    return result;
  }
}

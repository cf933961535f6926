/*
 * Holds one simulator device parsed from a listing row and derives a sort key from its version,
 * device kind and name. The key is built once in the constructor, so the fields it uses stay fixed
 * afterwards. compareTo uses that key to order simulators from newest version down, putting phones
 * before other devices within the same version.
 */
package org.renvaren.app.builder.common.components;

public class SimulatorType
  implements Comparable<SimulatorType> {

    private String displayName;
    private String deviceId;
    private String status;
    private String version;
    private String architecture;
    private String sortKey;

    public SimulatorType(String displayName, String deviceId, String status, String version, String arch) {
        this.displayName = displayName;
        this.deviceId = deviceId;
        this.status = status;
        // Keeps only the second space-separated token, so "OS 12.4" becomes "12.4"; a version
        // string with no space throws ArrayIndexOutOfBoundsException.
        this.version = version.split(" ")[1];
        this.architecture = arch;
        this.sortKey = calculateSortKey();
    }

    private String getPaddedVersion() {
        // Splits on dots or spaces and zero-pads each numeric part to three digits, so "12.4"
        // becomes "012004"; a non-numeric part throws NumberFormatException.
        String[] parts = this.version.split("[\\. ]");
        String result = "";
        // loop through the parts of the version
        for (int i = 0; i < parts.length; i++) {
            // zero pad each number
            result += String.format("%03d", Integer.parseInt(parts[i]));
        }
        return result;
    }

    private String calculateSortKey() {
        // the basic plan is to sort by version then type then name
        String versionKey = getPaddedVersion();
        // The flag sits between version and name, so within one version every iPhone key is
        // greater than every other device key.
        String modelKey = this.isPhone() ? "2" : "1"; // 2 is phone, 1 is anything else
        return versionKey + modelKey + this.displayName;
    }

    @Override
    public String toString() {
        return this.displayName + " - " + this.version;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isPhone () {
        return this.displayName.startsWith("iPhone");
    }

    public boolean isTablet() {
        return this.displayName.startsWith("iPad");
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getStatus() {
        return this.status;
    }

    public String getVersion() {
        return this.version;
    }

    public String getArchitecture() {
        return this.architecture;
    }

    /**
     * Descending key order: version "12.4" with key "0120042iPhone X" sorts before "0120041iPad
     * Y".
     */
    @Override
    public int compareTo(SimulatorType o) {
        // negated so that the greater sort key comes first
        return -this.sortKey.compareTo(o.sortKey);
    }
}

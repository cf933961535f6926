/*
 * Holds one head or tail detection setting: a mode plus minimum and maximum seconds for
 * auto-detection and a fixed length in seconds. New instances start with mode NONE and all three
 * values at 0. Setters store values as given, without range checks.
 */
package org.renvaren.app.lib.scripture.phrases;

public class SyncTaskDetect {
  private SyncTaskDetectMode mDetectMode = SyncTaskDetectMode.NONE;
  private double mAutoDetectMinSeconds = 0;
  private double mAutoDetectMaxSeconds = 0;
  private double mFixedSeconds = 0;
  
  public SyncTaskDetectMode getDetectMode() {
    return mDetectMode;
  }
  
  public void setDetectMode(SyncTaskDetectMode value) {
    mDetectMode = value;
  }
  
  /**
   * Only AUTO_DETECT counts as true; FIXED_LENGTH and NONE both give false.
   */
  public boolean isAutoDetect() {
    return (mDetectMode == SyncTaskDetectMode.AUTO_DETECT);
  }

  public double getAutoDetectMaxSeconds() {
    return mAutoDetectMaxSeconds;
  }
  
  public void setAutoDetectMaxSeconds(double value) {
    mAutoDetectMaxSeconds = value;
  }
  
  public double getAutoDetectMinSeconds() {
    return mAutoDetectMinSeconds;
  }
  
  public void setAutoDetectMinSeconds(double value) {
    mAutoDetectMinSeconds = value;
  }
  
  public double getFixedSeconds() {
    return mFixedSeconds;
  }
  
  public void setFixedSeconds(double value) {
    mFixedSeconds = value;
  }
}

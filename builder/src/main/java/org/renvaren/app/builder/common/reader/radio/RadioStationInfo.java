/*
 * Holds the state shared while a radio station is created or edited: the library, the station,
 * whether it is new, a chosen image file and whether it changed, and a contents screen. Both copy
 * methods reduce the chosen image to its bare file name and copy it into a library data folder,
 * creating that folder first.
 */
package org.renvaren.app.builder.common.reader.radio;

import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class RadioStationInfo {
  private AppLibrary mLibrary;
  private RadioStation mRadioStation;
  private boolean mNew = false;
  /**
   * The chosen image as given, possibly with a folder path; the copy methods use it as the copy
   * source.
   */
  private String mImageFilename;
  private boolean mImageChanged = false;
  private ContentsScreen mContentsScreen;

  public AppLibrary getLibrary() {
    return mLibrary;
  }

  public void setLibrary(AppLibrary library) {
    mLibrary = library;
  }

  public RadioStation getRadioStation() {
    return mRadioStation;
  }

  public void setRadioStation(RadioStation radioStation) {
    mRadioStation = radioStation;
  }
  public String getImageFilename() {
    return mImageFilename;
  }

  public void setImageFilename(String imageFilename) {
    mImageFilename = imageFilename;
  }

  public boolean isImageChanged() {
    return mImageChanged;
  }

  public void setImageChanged(boolean value) {
    mImageChanged = value;
  }

  public String getRadioImagesDataFolder() {
    return CommonReaderFileManager.getDataRadioImagesDir(getLibrary());
  }

  public boolean isNew() {
    return mNew;
  }

  public void setNew(boolean value) {
    mNew = value;
  }

  /**
   * Does nothing when no image is set; needs a radio station set. For example, "pics/logo.png"
   * stores "logo.png" on the station and copies to the radio images folder as "logo.png".
   */
  public void copyImageToRadioImagesDataFolder() {
    if (StringUtils.isNotBlank(getImageFilename())) {
      String imgFilename = FileUtils.filenameWithoutPath(getImageFilename());
      mRadioStation.setImageFilename(imgFilename);
      String destDir = getRadioImagesDataFolder();
      // The folder is created first so the copy has a destination.
      FileUtils.makeDirectories(destDir);
      FileUtils.copy(getImageFilename(), FileUtils.fileSep(destDir, imgFilename));
    }
  }

  /**
   * Same copy into the contents images folder, but the station's image name is left unchanged.
   */
  public void copyImageToContentsImagesDataFolder() {
    if (StringUtils.isNotBlank(getImageFilename())) {
      String imgFilename = FileUtils.filenameWithoutPath(getImageFilename());
      String destDir = CommonReaderFileManager.getDataContentsImagesDir(getLibrary());
      FileUtils.makeDirectories(destDir);
      FileUtils.copy(getImageFilename(), FileUtils.fileSep(destDir, imgFilename));
    }
  }

  public ContentsScreen getContentsScreen() {
    return mContentsScreen;
  }

  public void setContentsScreen(ContentsScreen contentsScreen) {
    mContentsScreen = contentsScreen;
  }
}

package org.renvaren.app.lib.keyboard.writer;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Writes the app-specific config settings for keyboard apps.
 */
public class KeyboardConfigWriter extends ConfigWriter {

  /**
   * Creates the configuration writing class.
   * 
   * @param app Application settings.
   * @param programVersion The version of the program
   * @param callback This class tells the callback when certain actions occur
   */
  public KeyboardConfigWriter(AppDefinition app, String programVersion,
      ConfigWriterCallback callback) {
    super(app, programVersion, callback);
  }

  private KeyboardAppDefinition getAppKeyboard() {
    // The cast assumes the definition passed to the constructor is a KeyboardAppDefinition; any
    // other AppDefinition fails here.
    return (KeyboardAppDefinition)getAppDefinition();
  }

  /**
   * Keyboard apps add nothing to either app-specific section, so both overrides write no output.
   */
  @Override
  protected void writeAppSpecificConfigSection1() {
    // do nothing
  }

  @Override
  protected void writeAppSpecificConfigSection2() {
    // do nothing
  }

}

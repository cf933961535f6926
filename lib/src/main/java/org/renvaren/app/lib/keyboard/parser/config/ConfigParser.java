package org.renvaren.app.lib.keyboard.parser.config;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * Reads keyboard configuration data and puts it in a special
 * {@link KeyboardAppDefinition KeyboardAppDefinition}.
 */
public class ConfigParser extends XmlParser {

  /**
   * Sets the application preferences.
   * @param app application preferences
   */
  public void setApp(KeyboardAppDefinition app) {
    // The stored app is only read when a handler is created, so changing it affects later parses,
    // not one already running.
    mApp = app;
  }

  private KeyboardAppDefinition mApp;

  /**
   * Creates a KeyboardConfigHandler and sets its settings to the application.
   */
  @Override
  protected XmlHandler createHandler() {
    // A new handler is built for each parse and given whatever app was last passed to setApp, so
    // setApp must be called before parsing; otherwise the handler receives null.
    KeyboardConfigHandler handler = new KeyboardConfigHandler();
    handler.setApp(mApp);
    return handler;
  }

}

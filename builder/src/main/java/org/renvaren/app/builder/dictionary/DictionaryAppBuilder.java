package org.renvaren.app.builder.dictionary;

import com.formdev.flatlaf.FlatLightLaf;

import org.renvaren.app.builder.common.AppBuilderFrame;

public class DictionaryAppBuilder {
    public static void main(String[] args) {
        // With no arguments the GUI starts. Any argument runs the headless command line instead.
        if (args.length == 0) {
            // Before the first display of a window, finish initializing native menu
            AppBuilderFrame.initScreenMenuBar();
            FlatLightLaf.install();
            DictionaryAppBuilderFrame.launchDabWindow();
        } else {
            DictionaryAppBuilderCommandLine.run(args);
        }
    }

}

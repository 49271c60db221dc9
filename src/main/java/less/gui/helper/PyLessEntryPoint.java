/*
 * Wraps the main-window controller so that py4j can offer scripts a small read API. Each call
 * reads the window's current field text rather than a copy taken earlier.
 */
package less.gui.helper;

import less.gui.view.LessMainWindowController;

/**
 * The object that Python scripts reach as `less` through the py4j gateway.
 */
public class PyLessEntryPoint {
    private final LessMainWindowController mwController;

    public PyLessEntryPoint(LessMainWindowController mwController) {
        this.mwController = mwController;
    }

    /**
     * The sun zenith angle in degrees, as the main window holds it.
     */
    public double get_sun_zenith_angle() {
        // Trims before parsing, so " 30 " gives 30.0; empty or non-numeric text throws
        // NumberFormatException to the caller.
        return Double.parseDouble(mwController.sunZenithField.getText().trim());
    }

    public String help() {
        return "get_sun_zenith_angle(): the sun zenith angle in degrees\n"
                + "help(): lists the functions that less offers";
    }
}

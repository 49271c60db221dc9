/*
 * Appends text as given, with no newline added, so callers end their own lines.
 */
package less.gui.view;

import javafx.scene.control.TextArea;

/**
 * The console at the foot of the main window.
 */
public class OutputConsole extends TextArea {
    public void log(String text) {
        appendText(text);
    }
}

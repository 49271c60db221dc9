/*
 * Tests the Python code editor window: running scripts that reach the main window through the
 * gateway, stopping a run, the code area's editing aids, opening a dropped file, and the prompt
 * about unsaved changes. Each test opens the editor from the Tools menu and keeps its stage, root,
 * code area and output area.
 */
package less.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

class PyCodeEditorTest extends AppTest {
    Stage editor;
    Parent root;
    CodeArea code;
    TextArea output;

    @BeforeEach
    void openEditor() {
        clickOn("Tools").clickOn("Python Code Editor…");
        // A new editor is titled Untitled.
        editor = (Stage) window("LESS PyCodeEditor - Untitled");
        root = editor.getScene().getRoot();
        // Looked up from the editor's root, so the main window's console, also a TextArea, is not
        // found.
        code = from(root).lookup(".code-area").query();
        output = from(root).lookup(".text-area").query();
    }

    /** The main window has a File menu too. */
    void newFile() {
        clickOn(from(root).lookup("File").queryLabeled()).clickOn("New File");
    }

    String run(String script) throws Exception {
        interact(() -> code.replaceText(script));
        // Only output after the current length is searched, so an earlier run's Finished line
        // cannot end the wait.
        int start = output.getLength();
        clickOn("Run");
        waitUntil(() -> output.getText().indexOf(">>> Finished", start) >= 0);
        return output.getText().substring(start);
    }

    @Test
    void runPrintsWhatTheMainWindowHoldsThroughLess() throws Exception {
        // The default script shows print styled as a keyword.
        assertTrue(code.getStyleOfChar(code.getText().indexOf("print") + 1).contains("keyword"));
        // The default script prints the window's sun zenith angle, 30.0 as loaded, and the text of
        // less.help().
        String printed = run(code.getText());
        assertTrue(printed.contains("\n30.0\n"), printed);
        assertTrue(printed.contains("get_sun_zenith_angle(): the sun zenith angle in degrees\nhelp(): "), printed);
        assertTrue(printed.endsWith(">>> Finished (Code: 0)\n\n"), printed);

        // Scripts read the field when they call it, so the new value shows in the next run.
        interact(() -> mw.sunZenithField.setText("42.5"));
        assertTrue(run("print(less.get_sun_zenith_angle())").contains("\n42.5\n"));

        // A Python exception shows its message and ends with exit code 1.
        String failed = run("raise ValueError('no sun')");
        assertTrue(failed.contains("ValueError: no sun") && failed.contains(">>> Finished (Code: 1)"), failed);

        interact(() -> code.replaceText("import time\nprint('sleeping')\ntime.sleep(60)\n"));
        clickOn("Run");
        waitUntil(() -> output.getText().endsWith("sleeping\n"));
        // Stop must end the run long before the 60-second sleep, within 10 seconds.
        long stopped = System.nanoTime();
        clickOn("Stop");
        waitUntil(() -> output.getText().contains(">>> Finished (Code: 137)"));
        assertTrue(System.nanoTime() - stopped < 10_000_000_000L);
        assertTrue(output.getText().contains(">>> Execution aborted by user"));
        // Clear Output empties the whole output area.
        clickOn("Clear Output");
        assertEquals("", output.getText());
    }

    @Test
    void editingAidsKeepIndentPairsCommentsAndIndentLines() {
        interact(() -> code.replaceText("    if x:"));
        // Enter after a colon keeps the line's four spaces and adds four more.
        clickOn(code).push(KeyCode.END).type(KeyCode.ENTER);
        assertEquals("    if x:\n        ", code.getText());
        // Typing '(' inserts the closing ')' and leaves the caret between the two.
        write("f(");
        assertEquals("    if x:\n        f()", code.getText());
        assertEquals(code.getLength() - 1, code.getCaretPosition());
        // Backspace between an empty pair deletes both characters.
        type(KeyCode.BACK_SPACE);
        assertEquals("    if x:\n        f", code.getText());

        // Ctrl+/ puts '#' at the start of the line, before the indent; a second press removes it.
        push(KeyCode.CONTROL, KeyCode.SLASH);
        assertEquals("    if x:\n#        f", code.getText());
        push(KeyCode.CONTROL, KeyCode.SLASH);
        assertEquals("    if x:\n        f", code.getText());

        interact(code::selectAll);
        // Tab with a selection indents every selected line by four spaces; two Shift+Tab presses
        // remove eight, taking the first line down to none.
        type(KeyCode.TAB);
        assertEquals("        if x:\n            f", code.getText());
        push(KeyCode.SHIFT, KeyCode.TAB).push(KeyCode.SHIFT, KeyCode.TAB);
        assertEquals("if x:\n    f", code.getText());

        push(KeyCode.CONTROL, KeyCode.END).write(" = 'a'");
        assertEquals("if x:\n    f = 'a'", code.getText());
    }

    @Test
    void droppedFileOpensAndUnsavedChangesAskBeforeNew() throws Exception {
        Path script = Files.writeString(simulation.resolve("sun.py"), "print('Grüße')\n");
        interact(() -> {
            // A dragboard built by hand, so that a file drop can be fired without a real drag
            // gesture.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            // Lifting the access restriction lets the drop handler read the files outside a real
            // drag.
            DragboardHelper.setDataAccessRestriction(board, false);
            board.setContent(Map.of(DataFormat.FILES, List.<File>of(script.toFile())));
            root.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board,
                    0, 0, 0, 0, TransferMode.COPY, null, null, null));
        });
        // Written as UTF-8 and shown unchanged, non-ASCII letters included.
        assertEquals("print('Grüße')\n", code.getText());
        assertEquals("LESS PyCodeEditor - " + script.toAbsolutePath(), editor.getTitle());

        // An edit makes the editor ask before New File.
        clickOn(code).push(KeyCode.END).write("x");
        newFile();
        assertTrue(lookup("You have unsaved changes!").tryQuery().isPresent());
        // Cancel keeps the opened file and its title.
        clickOn("Cancel");
        refocus("LESS PyCodeEditor.*");
        assertEquals("LESS PyCodeEditor - " + script.toAbsolutePath(), editor.getTitle());

        newFile();
        // Don't Save drops the edit: the editor returns to the default script, and the file on
        // disk is unchanged.
        clickOn("Don't Save");
        assertTrue(code.getText().startsWith("# Using 'less'"));
        assertEquals("LESS PyCodeEditor - Untitled", editor.getTitle());
        assertEquals("print('Grüße')\n", Files.readString(script));

        refocus("LESS PyCodeEditor.*");
        // The example script has the open simulation's path filled in.
        clickOn("Help").moveTo("Code Examples").clickOn("Compute bounding box for GUI");
        assertTrue(code.getText().contains("sim = Simulation(r\"" + mw.simulation_path + "\", sim_helper)"));
        // F1 opens the help window.
        push(KeyCode.F1);
        assertTrue(window("LESS Python Editor – Help").isShowing());
    }
}

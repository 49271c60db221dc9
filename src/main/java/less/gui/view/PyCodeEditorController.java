/*
 * Provides a JavaFX window for editing Python scripts and running them as a separate Python
 * process that connects back to the application through a py4j gateway. setMainWindowController
 * and setParentStage must be called before initView, because the menu reads the main controller's
 * simulation_path and the layout and close handling use the parent stage. A text listener on the
 * code area keeps isModified up to date, comparing the buffer with initialCode or with the open
 * file on disk, and it re-applies syntax highlighting after every change. The New, Open, Exit and
 * example-code actions check isModified through handleUnsavedChanges before they replace the
 * buffer. Runs go to a single-thread executor, which streams process output to the console through
 * Platform.runLater; stopCode reaches the running process through the volatile runningProcess
 * field.
 */
package less.gui.view;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import less.gui.helper.PyLauncher;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.fxmisc.richtext.model.TwoDimensional;

/**
 * Controller for the editor window; its whole UI is built in code by initView, and only root comes
 * from FXML.
 */
public class PyCodeEditorController {
    /**
     * Injected by FXML; initView fills its top with the menu bar and its center with the editor
     * and console split.
     */
    @FXML BorderPane root;
    private LessMainWindowController mwController;
    private Stage parentStage;
    private CodeArea codeArea = new CodeArea();
    private TextArea outputArea = new TextArea();
    /**
     * Runs go onto one worker thread, so runs never overlap; the executor is shut down when the
     * stage is hidden.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private File currentFile;
    /**
     * True when the buffer differs from its baseline, which is the open file's content or
     * initialCode for an untitled buffer. The text listener sets it, and loads and saves clear it.
     */
    private boolean isModified = false;
    /**
     * Text of a new, untitled buffer, and the baseline the text listener compares against while no
     * file is open.
     */
    private String initialCode = "# Using 'less' to manipulate the parameters of LESS\n" +
            "print(less.get_sun_zenith_angle())\n\n" +
            "# Print all the supported functions by 'less'\n" +
            "print(less.help())\n\n";
    /**
     * One button serves as both Run and Stop; its current label decides which action a click
     * performs.
     */
    private Button runBtn;
    /**
     * Volatile because the executor thread assigns it while the FX thread reads it in stopCode; it
     * is null whenever no run is in progress.
     */
    private volatile Process runningProcess = null;



    /**
     * Must be called before initView, since createMenuBar reads simulation_path from this
     * controller.
     */
    public void setMainWindowController(LessMainWindowController mwController) {
        this.mwController = mwController;
    }

    public void setParentStage(Stage parentStage) {
        this.parentStage = parentStage;
    }
    /**
     * Builds the window: menu bar on top, then a vertical split with the toolbar and code area
     * above and the output console below. It also installs the close guard and drag-and-drop
     * loading.
     */
    public void initView() {
        root.setPadding(new Insets(10));
        MenuBar menuBar = createMenuBar(parentStage);
        root.setTop(menuBar);
        // Closing the window through its title bar goes through the same unsaved-changes prompt as
        // the Exit menu item.
        parentStage.setOnCloseRequest(e -> {
            if (!handleUnsavedChanges()) {
                e.consume(); // 阻止窗口关闭
            }
        });
        // shutdown lets a run already in progress finish, but the executor accepts no new tasks
        // afterwards.
        parentStage.setOnHidden(e -> executor.shutdown());
        AnchorPane editorPlace = new AnchorPane();
        ToolBar toolBar = createToolbar();
        editorPlace.getChildren().add(toolBar);
        AnchorPane.setLeftAnchor(toolBar,0d);
        AnchorPane.setRightAnchor(toolBar,0d);
        AnchorPane.setTopAnchor(toolBar,0d);

        setupCodeEditor();
        VirtualizedScrollPane vsPane = new VirtualizedScrollPane(codeArea);
        editorPlace.getChildren().add(vsPane);
        AnchorPane.setLeftAnchor(vsPane,0d);
        AnchorPane.setRightAnchor(vsPane,0d);
        AnchorPane.setBottomAnchor(vsPane,0d);
        // The 35-pixel top offset leaves room for the toolbar anchored above the scroll pane.
        AnchorPane.setTopAnchor(vsPane,35d);
        codeArea.prefWidthProperty().bind(editorPlace.widthProperty());
        codeArea.prefHeightProperty().bind(editorPlace.heightProperty());

        setupOutputArea();
        Label lblOC = new Label("Output Console");
        lblOC.setPadding(new Insets(8, 0, 3, 0));
        VBox outputPlace = new VBox(lblOC, outputArea);
        outputPlace.setSpacing(5);
        // 设置主布局
        parentStage.setTitle("LESS PyCodeEditor - Untitled");
        SplitPane splitPane = new SplitPane(editorPlace, outputPlace);
        splitPane.setOrientation(Orientation.VERTICAL);
        // Gives the editor 70% of the split height and the console the remaining 30%.
        splitPane.setDividerPosition(0, 0.7);
        root.setCenter(splitPane);
        // 文件拖拽处理
        root.setOnDragOver(event -> {
            // Only drags that carry files are accepted, and only as a copy.
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
        });
        root.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            // Only the first dropped file is looked at; a file whose name does not end in .py is
            // ignored without any message.
            File file = db.getFiles().get(0);
            if (file.getName().endsWith(".py")) {
                try {
                    String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // replaceText fires the text listener while currentFile still points to the
                    // previous file, so isModified is forced back to false after currentFile is
                    // updated.
                    codeArea.replaceText(content);
                    currentFile = file;
                    isModified = false;
                    parentStage.setTitle("LESS PyCodeEditor - " + file.getAbsolutePath());
                } catch (IOException e) {
                    showAlert("Error", "Can not open: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns true when the caller may go on to discard or replace the buffer, and false when the
     * user cancels. An unmodified buffer returns true without showing a dialog.
     */
    private boolean handleUnsavedChanges() {
        if (isModified) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Unsaved Changes");
            alert.setHeaderText("You have unsaved changes!");
            alert.setContentText("Do you want to save before exiting?");

            ButtonType save = new ButtonType("Save");
            ButtonType dontSave = new ButtonType("Don't Save");
            ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(save, dontSave, cancel);

            Optional<ButtonType> result = alert.showAndWait();
            // Closing the dialog without pressing a button counts as Cancel.
            ButtonType choice = result.orElse(cancel);

            if (choice == save) {
                saveFile();
                // saveFile may open a Save As chooser. If the user cancels it or the write fails,
                // isModified stays true and the caller is told to stop.
                return !isModified;
            } else if (choice == dontSave) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Builds the File and Help menus. The Code Examples entry needs mwController to be set
     * already, because it embeds the simulation path.
     */
    private MenuBar createMenuBar(Stage parentStage) {
        // File Menu
        Menu fileMenu = new Menu("File");

        MenuItem newItem = new MenuItem("New File");
        newItem.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN));
        newItem.setOnAction(e -> newFile());

        MenuItem openItem = new MenuItem("Open File");
        openItem.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));
        openItem.setOnAction(e -> openFile());

        MenuItem saveItem = new MenuItem("Save File");
        saveItem.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN));
        saveItem.setOnAction(e -> saveFile());

        MenuItem saveAsItem = new MenuItem("Save File As");
        saveAsItem.setOnAction(e -> saveAsFile());

        MenuItem exitItem = new MenuItem("Exit");
        exitItem.setAccelerator(new KeyCodeCombination(KeyCode.Q, KeyCombination.CONTROL_DOWN));
        exitItem.setOnAction(e -> {
            if (handleUnsavedChanges()) {
                parentStage.close();
            }
        });

        fileMenu.getItems().addAll(
                newItem, openItem,
                new SeparatorMenuItem(),
                saveItem, saveAsItem,
                new SeparatorMenuItem(),
                exitItem
        );

        Menu helpMenu = new Menu("Help");
        MenuItem helpItem = new MenuItem("Help");
        helpItem.setAccelerator(new KeyCodeCombination(KeyCode.F1));
        helpItem.setOnAction(e -> showHelpWindow());
        helpMenu.getItems().add(helpItem);
        
        // code examples menu
        String simulation_path = mwController.simulation_path;
        String lessInstallFolder = PyLauncher.getLESSInstallFolder();
        String pyLessSDKPath = PyLauncher.getPyLessSDKPath();
        String sample_code = "" +
                "# coding: utf-8\n" +
                "import sys\n" +
                "sys.path.append(r\"" + pyLessSDKPath + "\")\n" +
                "from SimulationHelper import SimulationHelper\n" +
                "from Simulation import Simulation\n" +
                "from Terrain import TERRAIN_TYPE, TERRAIN_BRDF_TYPE\n" +
                "from OpticalProperty import OpticalItem\n" +
                "from SceneObjects import SceneObject\n" +
                "from Sensor import *\n" +
                "from Observation import *\n" +
                "from LiDAR import ALSLiDAR, TLSLiDAR, LiDARSimMode, MonoPulseLiDAR\n" +
                "from Illumination import Illumination, Atmosphere6S, SunPositionCalculator\n" +
                "import os\n" +
                "\n" +
                "sim_helper = SimulationHelper(r\"" + lessInstallFolder + "\") \n" +
                "sim = Simulation(r\"" + simulation_path + "\", sim_helper)\n" +
                "sim.read_sim_project()  # Read the content of the simulation\n" +
                "scene = sim.get_scene()  # Read the scene\n" +
                "landscape = scene.get_landscape()  # Get the Landscape\n" +
                "\n" +
                "# This function computes bounding box information which is needed by GUI 3D visualization\n" +
                "sim.prepare_for_ui()\n" +
                "\n" +
                "sim.save_sim_project()";
        Menu codeExampleMenu = new Menu("Code Examples");
        helpMenu.getItems().add(codeExampleMenu);
        MenuItem genBBoxItem = new MenuItem("Compute bounding box for GUI");
        // The example replaces the buffer only after the unsaved-changes check. currentFile is
        // left as it is, so the listener then compares the example with that file and normally
        // marks the buffer modified.
        genBBoxItem.setOnAction(e -> {
            if(handleUnsavedChanges()) {
                codeArea.replaceText(sample_code);
            }
        });
        codeExampleMenu.getItems().add(genBBoxItem);

        MenuBar menuBar = new MenuBar();
        menuBar.getMenus().addAll(fileMenu, helpMenu);
        return menuBar;
    }
    private ToolBar createToolbar() {
        runBtn = new Button("Run");
        // runCode switches the label to Stop, and resetRunButton switches it back when the run
        // ends, so the text always reflects whether a run is active.
        runBtn.setOnAction(e -> {
            if ("Run".equals(runBtn.getText())) {
                runCode();
            } else {
                stopCode();
            }
        });
        runBtn.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");

        Button clearButton = new Button("Clear Output");
        clearButton.setOnAction(e -> outputArea.clear());

        return new ToolBar(runBtn, clearButton);
    }
    /**
     * Sets up line numbers, fonts, the change listener and highlighting, plus key filters for
     * auto-indent, paired brackets and quotes, comment toggling and block indent.
     */
    private void setupCodeEditor() {
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        codeArea.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 14px;");
        codeArea.replaceText(initialCode);

        // Runs on every edit. While a file is open it re-reads that file from disk and compares it
        // with the new text. If the read fails, the buffer is treated as modified.
        codeArea.textProperty().addListener((obs, oldText, newText) -> {
            boolean newModified = !newText.equals(initialCode);

            if (currentFile != null) {
                try {
                    String fileContent = new String(Files.readAllBytes(currentFile.toPath()), StandardCharsets.UTF_8);
                    newModified = !newText.equals(fileContent);
                } catch (IOException ex) {
                    newModified = true;
                }
            }
            isModified = newModified;
            // Re-highlights the whole document from offset 0, so the spans always cover the full
            // text.
            codeArea.setStyleSpans(0, computeHighlighting(newText));
        });

        // The initial replaceText ran before the listener was registered, so the starting text has
        // to be highlighted here.
        codeArea.setStyleSpans(0, computeHighlighting(initialCode));


        codeArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter copies the current line's leading whitespace and adds four spaces when the
            // text before the caret ends with a colon. For example, with the caret at the end of "
            // if x:", the new line starts with eight spaces and the caret moves to anchor + 1 + 8.
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                int anchor = codeArea.getCaretPosition();
                int current_paragraph = codeArea.getCurrentParagraph();
                String current_line = codeArea.getParagraph(current_paragraph).getText();

                int caretXInLine = codeArea.getCaretColumn();

                String indent = getLeadingWhitespace(current_line);

                // Only the part of the line left of the caret is checked, so pressing Enter in the
                // middle of a line that ends in a colon does not add indentation.
                boolean needMoreIndent = current_line.substring(0, caretXInLine).trim().endsWith(":");
                String new_line_indent = indent + (needMoreIndent ? "    " : "");

                codeArea.insertText(anchor, "\n" + new_line_indent);
                codeArea.moveTo(anchor + 1 + new_line_indent.length());
                codeArea.requestFollowCaret();
            }
            // Backspace between an opener and its matching closer, as in "(|)", deletes both
            // characters. In every other case the event is not consumed and the default
            // single-character delete runs.
            if (event.getCode() == KeyCode.BACK_SPACE) {
                int caretPos = codeArea.getCaretPosition();
                if (caretPos == 0) return;

                String leftChar = codeArea.getText(caretPos - 1, caretPos);
                String pairs = "([{\"'";
                String closers = ")]}\"'";

                int index = pairs.indexOf(leftChar);
                if (index != -1 && caretPos < codeArea.getLength()) {
                    String rightChar = codeArea.getText(caretPos, caretPos + 1);
                    if (rightChar.equals(closers.substring(index, index + 1))) {
                        event.consume();
                        codeArea.deleteText(caretPos - 1, caretPos + 1);
                    }
                }
            }

            // Ctrl+/ toggles line comments on the caret line or on every line the selection
            // touches. Whether to comment or uncomment is decided by the first line alone.
            if (event.isControlDown() && event.getCode() == KeyCode.SLASH) {
                event.consume();
                int caret_paragraph = codeArea.getCurrentParagraph();
                IndexRange selection = codeArea.getSelection();
                int startPara;
                int endPara;

                if (selection.getLength() == 0) {
                    startPara = caret_paragraph;
                    endPara = caret_paragraph;
                } else {
                    startPara = codeArea.offsetToPosition(
                            selection.getStart(), TwoDimensional.Bias.Forward
                    ).getMajor();

                    endPara = codeArea.offsetToPosition(
                            selection.getEnd(), TwoDimensional.Bias.Backward
                    ).getMajor();
                }

                int totalParas = codeArea.getParagraphs().size();

                if (startPara >= totalParas || endPara >= totalParas) {
                    return;
                }

                String firstLine = codeArea.getParagraph(startPara).getText();
                boolean shouldUncomment = firstLine.trim().startsWith("#");

                // When uncommenting, only lines that start with '#' lose their first '#', and the
                // whitespace before it stays. When commenting, every line gets '#' at column 0,
                // including lines already commented. For example, with "# a" first and "b" second,
                // only the first line changes.
                for (int i = startPara; i <= endPara; i++) {
                    if (i < codeArea.getParagraphs().size()) { // bounds check
                        String lineText = codeArea.getParagraph(i).getText();
                        int lineStart = codeArea.getAbsolutePosition(i, 0);

                        if (shouldUncomment) {
                            if (lineText.trim().startsWith("#")) {
                                int hashIndex = lineText.indexOf("#");
                                int absHashIndex = lineStart + hashIndex;
                                codeArea.deleteText(absHashIndex, absHashIndex + 1);
                            }
                        } else {
                            codeArea.insertText(lineStart, "#");
                        }
                    }
                }
                // Afterwards the caret goes to the start of the first line. A multi-line range is
                // reselected from there to the start of the line after the last one, clamped to
                // the start of the final paragraph.
                if (startPara < codeArea.getParagraphs().size()) {
                    codeArea.moveTo(codeArea.getAbsolutePosition(startPara, 0));
                    if (startPara != endPara && endPara < codeArea.getParagraphs().size()) {
                        int endPos = Math.min(endPara + 1, codeArea.getParagraphs().size() - 1);
                        codeArea.selectRange(
                                codeArea.getAbsolutePosition(startPara, 0),
                                codeArea.getAbsolutePosition(endPos, 0)
                        );
                    }
                }
            }
        });

        // Typing an opener or quote inserts the pair and puts the caret between them, but a quote
        // typed just before the same quote steps over it; other characters fall through to default
        // handling.
        codeArea.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            String typed = event.getCharacter();
            int caretPos = codeArea.getCaretPosition();

            String pairs = "([{\"'";
            String closers = ")]}\"'";

            int index = pairs.indexOf(typed);
            if (index == -1) return;

            event.consume();
            String rightChar = closers.substring(index, index + 1);
            if (rightChar.equals(typed) && caretPos < codeArea.getLength()
                    && codeArea.getText(caretPos, caretPos + 1).equals(rightChar)) {
                codeArea.moveTo(caretPos + 1);
                return;
            }

            String insertion = typed + rightChar;
            codeArea.insertText(caretPos, insertion);

            codeArea.moveTo(caretPos + 1);
        });

        // Tab indents and Shift+Tab dedents each line in the selection, or the caret line when
        // nothing is selected. The four spaces are always inserted at column 0, not at the caret.
        codeArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.TAB) {
                event.consume();
                IndexRange selection = codeArea.getSelection();
                int startLine = codeArea.offsetToPosition(selection.getStart(), TwoDimensional.Bias.Forward).getMajor();
                int endLine = codeArea.offsetToPosition(selection.getEnd(), TwoDimensional.Bias.Backward).getMajor();
                boolean isShiftPressed = event.isShiftDown();
                int indent_spaces = 4;
                int lineCount = codeArea.getParagraphs().size();
                if (startLine >= lineCount || endLine >= lineCount) {
                    return;
                }
                // Lines are edited from the last one upward, and each line's start offset is
                // recomputed just before it is edited.
                for (int i = endLine; i >= startLine; i--) {
                    if (i < codeArea.getParagraphs().size()) {
                        int lineStart = codeArea.getAbsolutePosition(i, 0);
                        String lineText = codeArea.getParagraph(i).getText();
                        if (isShiftPressed) {
                            // Dedent removes four leading spaces or one leading tab. A line
                            // starting with one to three spaces is left unchanged.
                            if (lineText.startsWith("    ")) {
                                codeArea.deleteText(lineStart, lineStart + indent_spaces);
                            } else if (lineText.startsWith("\t")) {
                                codeArea.deleteText(lineStart, lineStart + 1);
                            }
                        } else {
                            codeArea.insertText(lineStart, "    ");
                        }
                    }
                }
                // Reselects from the start of the first edited line to the end of the last one, so
                // the block can be shifted again straight away.
                if (startLine < codeArea.getParagraphs().size() && endLine < codeArea.getParagraphs().size()) {
                    int newStart = codeArea.getAbsolutePosition(startLine, 0);
                    int lastLineLength = codeArea.getParagraph(endLine).length();
                    int newEnd = Math.min(codeArea.getAbsolutePosition(endLine, lastLineLength), codeArea.getLength());
                    codeArea.selectRange(newStart, newEnd);
                }
            }
        });
    }

    /**
     * Opens a separate window owned by the editor stage; show() does not block, so the editor
     * stays usable.
     */
    private void showHelpWindow() {
        Stage helpStage = new Stage();
        helpStage.setTitle("LESS Python Editor – Help");

        helpStage.initOwner(parentStage);

        TextArea helpText = new TextArea(getHelpText());
        helpText.setEditable(false);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> helpStage.close());

        VBox layout = new VBox(10, helpText, closeButton);
        layout.setAlignment(Pos.CENTER);
        layout.setPadding(new Insets(15));

        VBox.setVgrow(helpText, Priority.ALWAYS);
        Scene scene = new Scene(layout, 600, 400);

        helpStage.setScene(scene);
        helpStage.show();
    }

    private String getHelpText() {
        return "LESS Python Editor Help\n" +
            "-----------------------\n" +
            "1. Input Python Code in this area\n" +
            "2. The pre-defined object 'less' can be called directly to control \n" +
                "interface parameters and enable batch operations.\n" +
                "(预置对象 `less` 可直接调用，从而控制界面的参数，实现批量化操作等)：\n" +
                "   For example, use less.get_sun_zenith_angle() to get sun zenith angle\n" +
            "3. Use print(less.help()) to list all supported functions.\n";
    }
    /**
     * Returns the run of whitespace at the start of the line, for example "\t  " for "\t  x". An
     * empty line gives "" and a line of only whitespace is returned whole.
     */
    private String getLeadingWhitespace(String line) {
        int index = 0;
        while (index < line.length() && Character.isWhitespace(line.charAt(index))) {
            index++;
        }
        return line.substring(0, index);
    }

    /**
     * Makes the console read-only, lets it grow vertically and picks its font from the os.name
     * property.
     */
    private void setupOutputArea() {
        String sys_name = System.getProperty("os.name");

        if(sys_name.toLowerCase().contains("win")) {
            outputArea.setFont(Font.font("Microsoft YaHei", 12));
        } else {
            outputArea.setFont(Font.font("Consolas", 12));
        }
        outputArea.setEditable(false);
        VBox.setVgrow(outputArea, Priority.ALWAYS);
        outputArea.setMaxHeight(Double.MAX_VALUE);
        // Every change to the console text scrolls it to the bottom, so the newest output stays
        // visible.
        outputArea.textProperty().addListener((obs, oldVal, newVal) -> {
            outputArea.setScrollTop(Double.MAX_VALUE);
        });
    }

    /**
     * Resets the buffer to initialCode and detaches it from any file; it does nothing if the user
     * cancels the unsaved-changes prompt.
     */
    private void newFile() {
        if (isModified && !handleUnsavedChanges()) {
            return;
        }

        codeArea.clear();
        codeArea.replaceText(initialCode);
        currentFile = null;
        isModified = false;
        parentStage.setTitle("LESS PyCodeEditor - Untitled");
    }
    /**
     * Splits the text into styled spans: unmatched gaps get an empty style list, so span lengths
     * always add up to text.length(). Empty text gives a single zero-length span.
     */
    private StyleSpans<Collection<String>> computeHighlighting(String text) {
        final String[] KEYWORDS = new String[] {
            "False", "None", "True",
            "and", "as", "assert", "async", "await",
            "break", "class", "continue",
            "def", "del", "elif", "else", "except",
            "finally", "for", "from", "global",
            "if", "import", "in", "is", "lambda",
            "nonlocal", "not", "or", "pass", "raise",
            "return", "try", "while", "with", "yield", "print"
        };

        // Alternatives are tried in order at each position. Once a comment or string starts, the
        // whole of it is consumed, so in x = 'if' the word if is styled as string, not keyword. A
        // quote with no closing quote on the same run of text does not match STRING and stays
        // unstyled.
        Pattern pattern = Pattern.compile(
            "(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
            + "|(?<COMMENT>#[^\\n]*)"
            + "|(?<STRING>('([^'\\\\]|\\\\.)*')|(\"([^\"\\\\]|\\\\.)*\"))"
            + "|(?<NUMBER>\\b\\d+\\.?\\d*\\b)"
            + "|(?<BRACKET>[\\[\\](){}])"
        );
        Matcher matcher = pattern.matcher(text);

        int lastMatchEnd = 0;
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        while(matcher.find()) {
            String styleClass =
                matcher.group("KEYWORD") != null ? "keyword" :
                matcher.group("COMMENT") != null ? "comment" :
                matcher.group("STRING") != null ? "string" :
                matcher.group("NUMBER") != null ? "number" :
                matcher.group("BRACKET") != null ? "bracket" : null;

            spansBuilder.add(Collections.emptyList(), matcher.start() - lastMatchEnd);
            spansBuilder.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastMatchEnd = matcher.end();
        }
        spansBuilder.add(Collections.emptyList(), text.length() - lastMatchEnd);
        return spansBuilder.create();
    }
    /**
     * Loads a .py file chosen in a dialog as UTF-8; on a read error the previous buffer and
     * currentFile are kept.
     */
    private void openFile() {
        if (isModified && !handleUnsavedChanges()) { // 检查未保存修改
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Python File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Python File", "*.py")
        );

        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            try {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                codeArea.replaceText(content);
                currentFile = file;
                isModified = false;
                parentStage.setTitle("LESS PyCodeEditor - " + file.getAbsolutePath());
            } catch (IOException e) {
                showAlert("Error", "Can not open file: " + e.getMessage());
            }
        }
    }
    /**
     * Writes to the open file, or asks for a path first when the buffer is untitled.
     */
    private void saveFile() {
        if (currentFile != null) {
            saveToFile(currentFile);
        } else {
            saveAsFile();
        }
    }
    /**
     * The chosen file becomes currentFile, so later Save actions write there without asking again.
     * A cancelled chooser leaves everything unchanged.
     */
    private void saveAsFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Python File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Python File", "*.py")
        );

        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            saveToFile(file);
            currentFile = file;
        }
    }
    /**
     * Creates or overwrites the file with the buffer as UTF-8 and updates the title. A write error
     * is shown in an error dialog and leaves isModified set.
     */
    private void saveToFile(File file) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8))) {
            writer.write(codeArea.getText());
            isModified = false;
            parentStage.setTitle("LESS PyCodeEditor - " + file.getAbsolutePath());
        } catch (IOException e) {
            showAlert("Error", "Cannot save file: " + e.getMessage());
        }
    }
    /**
     * The button and console are updated on the FX thread, and the code is copied before the
     * hand-off, so edits made during a run do not affect it.
     */
    private void runCode() {
        runBtn.setText("Stop");
        runBtn.setStyle("-fx-background-color: #f44336; -fx-text-fill: white;");

        outputArea.appendText(">>> Running Code...\n");
        String code = codeArea.getText();
        executor.execute(() -> {
            try {
                // Each run writes the code to a new temp file, which is deleted when the JVM
                // exits.
                File tempFile = File.createTempFile("python_script_", ".py");
                tempFile.deleteOnExit();
                try (BufferedWriter writer = Files.newBufferedWriter(
                        tempFile.toPath(), StandardCharsets.UTF_8)) {
                    writer.write(code);
                }
                String pyexe = PyLauncher.getPyexe();
                // The one-line wrapper opens a default py4j JavaGateway, binds its entry point to
                // the name less and then execs the temp file. Backslashes become forward slashes
                // so a Windows path still works inside the single-quoted Python literal.
                String wrapper_command = "from py4j.java_gateway import JavaGateway; " +
                        "gateway = JavaGateway(); " +
                        "less = gateway.entry_point; " +
                        "exec(open('" + tempFile.getAbsolutePath().replace('\\', '/') + "', encoding='utf-8').read())";
                // -u turns off Python's output buffering, so each print reaches the console as it
                // happens instead of when the process exits.
                ProcessBuilder pb = new ProcessBuilder(pyexe, "-u", "-c", wrapper_command);

                // stderr is merged into stdout, so tracebacks appear in the console in order with
                // normal output.
                pb.redirectErrorStream(true);
                pb.environment().put("PYTHONIOENCODING", "utf-8");
                runningProcess = pb.start();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(runningProcess.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine returns null once the process closes its output, either on normal exit
                // or after stopCode kills it. Only then is the exit code awaited.
                while ((line = reader.readLine()) != null) {
                    // Copied to an effectively final local so the runLater lambda captures this
                    // line's value.
                    String outputLine = line;
                    Platform.runLater(() -> outputArea.appendText(outputLine + "\n"));
                }
                int exitCode = runningProcess.waitFor();
                Platform.runLater(() -> outputArea.appendText("\n>>> Finished (Code: " + exitCode + ")\n\n"));
            } catch (IOException | InterruptedException e) {
                Platform.runLater(() -> outputArea.appendText(">>> Execute error: " + e.getMessage() + "\n"));
            } finally {
                runningProcess = null;
                resetRunButton();
            }
        });
    }
    /**
     * Kills the process only while it is alive. The worker's read loop then reaches end of stream
     * and reports the exit code itself.
     */
    private void stopCode() {
        if (runningProcess != null && runningProcess.isAlive()) {
            runningProcess.destroyForcibly();
            outputArea.appendText(">>> Execution aborted by user\n\n");
        }
    }
    /**
     * Called from the executor thread, so the button change is passed to the FX thread.
     */
    private void resetRunButton() {
        Platform.runLater(() -> {
            runBtn.setText("Run");
            runBtn.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        });
    }

    /**
     * Modal error dialog; the caller waits until the user closes it.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }


}

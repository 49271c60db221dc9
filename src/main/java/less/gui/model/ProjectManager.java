/*
 * Parses a simulation's project.csv into shared lists. Optical names go into the controller's
 * terrainOpticalData, temperature and biochemical names into this class's own observable lists,
 * and objects into the controller's insertion-ordered object map. The controller calls loadProject
 * each time a simulation opens and only then copies the map keys into its object list, so loading
 * must finish first.
 */
package less.gui.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import less.gui.view.LessMainWindowController;

/**
 * Reads the project file of a simulation into the lists of the main window: the optical property,
 * temperature and biochemical names, and the objects with their components.
 */
public class ProjectManager {
    public static final String PROJECT_FILE = "project.csv";

    public final ObservableList<String> temperatureList = FXCollections.observableArrayList();
    public final ObservableList<String> biochemicalList = FXCollections.observableArrayList();
    private final LessMainWindowController mwController;

    public ProjectManager(LessMainWindowController mwController) {
        this.mwController = mwController;
    }

    /**
     * Clears what an earlier simulation left, then reads parameterDirPath/project.csv: one
     * comma-separated line a list, keyed by its first cell, for example "optical,leaf_green,bark"
     * or "object,tree1,leaf,trunk". Blank cells and unknown keys are passed over. A missing or
     * unreadable file logs one line and loads nothing.
     */
    public void loadProject(String parameterDirPath) {
        mwController.terrainOpticalData.clear();
        temperatureList.clear();
        biochemicalList.clear();
        mwController.objectsAndCompomentsMap.clear();
        // Component properties are cleared too, so keys such as "tree1_leaf" left from the earlier
        // simulation cannot attach to same-named components of the new one.
        mwController.opticalcomponentMap.clear();

        Path projectFile = Paths.get(parameterDirPath, PROJECT_FILE);
        List<String> lines;
        try {
            // readAllLines decodes as UTF-8; a file that is not valid UTF-8 throws an IOException
            // subclass and is handled like a missing file.
            lines = Files.readAllLines(projectFile);
        } catch (IOException e) {
            mwController.outputConsole.log("Cannot read project file: " + projectFile + "\n");
            return;
        }
        for (String line : lines) {
            List<String> cells = new ArrayList<>();
            for (String cell : line.split(",")) {
                // "a,,b" and trailing commas add no empty entries.
                if (!cell.trim().isEmpty()) {
                    cells.add(cell.trim());
                }
            }
            // A key alone, such as "optical,", has nothing to add.
            if (cells.size() < 2) {
                continue;
            }
            String key = cells.remove(0);
            switch (key) {
                case "optical":
                    mwController.terrainOpticalData.addAll(cells);
                    break;
                case "temperature":
                    temperatureList.addAll(cells);
                    break;
                case "biochemical":
                    biochemicalList.addAll(cells);
                    break;
                case "object":
                    // "object,tree1" reaches here with cells [tree1] and leaves an object with an
                    // empty component list.
                    String objectName = cells.remove(0);
                    // A repeated object name replaces the earlier components but keeps its first
                    // position in the LinkedHashMap, whereas repeated optical names are appended
                    // again.
                    mwController.objectsAndCompomentsMap.put(objectName, FXCollections.observableArrayList(cells));
                    break;
                default:
            }
        }
    }
}

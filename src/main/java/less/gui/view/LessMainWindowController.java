/*
 * Wires the main window: opening a simulation folder loads its project through ProjectManager and
 * lists its objects; choosing an object shows its components, and choosing a component shows its
 * stored properties. The satellite section passes band work to SatModeUtils, which reaches the
 * parameter folder through getParameterDirPath. The dialog controllers receive this controller and
 * edit its public maps and lists directly, so those fields are state shared across windows.
 */
package less.gui.view;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import less.gui.model.OpticalThermalProperty;
import less.gui.model.ProjectManager;
import less.gui.utils.SatModeUtils;
import less.gui.utils.ToolTipDefaultsFixer;

/**
 * Controller for the main window: the open simulation, its objects and components, and the
 * sensor settings.
 */
public class LessMainWindowController {
    /**
     * Null until openSimulation runs.
     */
    public String simulation_path;

    @FXML
    public OutputConsole outputConsole;

    @FXML
    public TextField sunZenithField;

    @FXML
    public TextField sensorXExtentField;

    @FXML
    public TextField sensorYExtentField;

    @FXML
    public TextField sensorWidthField;

    @FXML
    public TextField sensorHeightField;

    @FXML
    public TextField sensorBandsField;

    @FXML
    public Button DefineSpectralBands;

    @FXML
    public TextField obsAGLField;

    @FXML
    public CheckBox orthSatelliteCheckbox;

    @FXML
    Label orthSatelliteLabel;

    @FXML
    public TextField orthSRFField;

    @FXML
    public TextField orthMTFField;

    @FXML
    public ComboBox<String> orthBandSelectComboBox;

    @FXML
    ListView<String> objectsListView;

    @FXML
    ListView<String> componentsListView;

    @FXML
    Label componentPropertiesLabel;

    /**
     * Filled from the project's optical line; loadProject clears and refills this same list rather
     * than replacing it.
     */
    public ObservableList<String> terrainOpticalData = FXCollections.observableArrayList();

    /**
     * Built during field initialization, before FXML injection; it only keeps the reference until
     * loadProject is called.
     */
    public ProjectManager projManager = new ProjectManager(this);

    /** Object name to its component names, in the order of the project file. */
    public Map<String, ObservableList<String>> objectsAndCompomentsMap = new LinkedHashMap<>();

    /** Keyed "object_component". */
    public Map<String, OpticalThermalProperty> opticalcomponentMap = new HashMap<>();

    /**
     * Takes the path as a supplier, so it sees later changes of simulation_path instead of a value
     * captured at construction.
     */
    private final SatModeUtils satModeUtils = new SatModeUtils(this, this::getParameterDirPath);

    /** Set while the band list is refilled, whose own last step applies the chosen band. */
    private boolean refreshingBands = false;

    @FXML
    private void initialize() {
        ToolTipDefaultsFixer.setLabelToolTipWithIcon(orthSatelliteLabel,
                "Tick to take the sensor bands, image size and height of one band from the SRF and MTF files.");
        ToolTipDefaultsFixer.hackTooltipStartTiming(orthSatelliteLabel.getTooltip());

        // Ticking fills the band list. Unticking only re-enables the fields that satellite mode
        // can disable and leaves their text as the last band set it.
        orthSatelliteCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                refreshOrthBands();
            } else {
                for (Node field : new Node[] {sensorBandsField, sensorWidthField,
                        sensorHeightField, DefineSpectralBands, orthSRFField, orthMTFField}) {
                    field.setDisable(false);
                }
            }
        });
        // A combo box also fires its action when its value changes during a refresh; the flag
        // keeps that from applying the band a second time, which the test checks by the H_sat
        // message appearing once.
        orthBandSelectComboBox.setOnAction(e -> {
            if (!refreshingBands) {
                satModeUtils.applyOrthBandSelectionToSensorFields();
            }
        });
        // Pressing Enter in either file field reloads the bands.
        orthSRFField.setOnAction(e -> refreshOrthBands());
        orthMTFField.setOnAction(e -> refreshOrthBands());

        // A cleared selection empties the component list; the list shown is the map's own
        // ObservableList, so edits to it appear at once.
        objectsListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, objectName) ->
            componentsListView.setItems(objectName == null ? null : objectsAndCompomentsMap.get(objectName))
        );
        // Any change of component, including to none, re-renders the label.
        componentsListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
            showComponentProperties()
        );
    }

    private void refreshOrthBands() {
        refreshingBands = true;
        // The finally block clears the flag even when the refresh throws; otherwise every later
        // band choice would be ignored.
        try {
            satModeUtils.refreshOrthBandSelectOptions(orthBandSelectComboBox);
        } finally {
            refreshingBands = false;
        }
    }

    public String getParameterDirPath() {
        // For example, "/sims/a" gives "/sims/a/Parameters".
        return Paths.get(simulation_path, "Parameters").toString();
    }

    @FXML
    private void onOpenSimulation() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Open Simulation");
        File folder = chooser.showDialog(outputConsole.getScene().getWindow());
        // Null when the dialog is cancelled, and the current simulation stays open.
        if (folder != null) {
            openSimulation(folder.getAbsolutePath());
        }
    }

    public void openSimulation(String simulationPath) {
        simulation_path = simulationPath;
        projManager.loadProject(getParameterDirPath());
        // Runs after the load even when it failed, so a folder without a project file leaves an
        // empty object list.
        objectsListView.getItems().setAll(objectsAndCompomentsMap.keySet());
        outputConsole.log("Opened simulation: " + simulationPath + "\n");
    }

    /**
     * Shows the properties of the chosen component, or says that it has none yet.
     */
    void showComponentProperties() {
        String objectName = objectsListView.getSelectionModel().getSelectedItem();
        String compName = componentsListView.getSelectionModel().getSelectedItem();
        if (objectName == null || compName == null) {
            componentPropertiesLabel.setText("");
            return;
        }
        // Object "tree1" with component "leaf" looks up "tree1_leaf".
        OpticalThermalProperty p = opticalcomponentMap.get(objectName + "_" + compName);
        if (p == null) {
            componentPropertiesLabel.setText("No properties defined yet.");
            return;
        }
        // The indented leaf lines are shown even for a non-medium, which then shows -999 and "-".
        componentPropertiesLabel.setText("Optical property: " + p.getOpticalName()
                + "\nColor: " + Objects.toString(p.getComponentColor(), "-")
                + "\nTurbid medium: " + (p.isMedium() ? "yes" : "no")
                + "\n    Leaf area density: " + p.getLeafAreaDensity()
                + "\n    Leaf angle distribution: " + p.getLad()
                + "\n    Hotspot factor: " + p.getHotspotFactor()
                + "\nTemperature: " + p.getTemperatureName()
                + "\nBiochemical: " + p.getBiochemName());
    }

    /**
     * Loads a view that lies beside this class into a new window owned by the main window.
     */
    private Stage newWindow(FXMLLoader loader) throws IOException {
        Stage stage = new Stage();
        // The owner must be set before the stage is shown.
        stage.initOwner(outputConsole.getScene().getWindow());
        stage.setScene(new Scene(loader.load()));
        return stage;
    }

    @FXML
    private void onObjectsBatchDefine() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ObjectsDefineBatch.fxml"));
        Stage stage = newWindow(loader);
        stage.setTitle("Objects Batch Define");
        // The controller exists only after load(), which newWindow has already run.
        ObjectsDefineBatchController controller = loader.getController();
        controller.setMainWindowController(this);
        controller.setParentStage(stage);
        // initView is called last, after the controller has both the main window and its own
        // stage.
        controller.initView();
        // When the dialog closes, the label is re-rendered, so properties the dialog set on the
        // selected component show without choosing it again.
        stage.setOnHidden(e -> showComponentProperties());
        stage.show();
    }

    @FXML
    private void onPyCodeEditor() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("PyCodeEditor.fxml"));
        Stage stage = newWindow(loader);
        // The editor gets the same setup order as the batch dialog but no close handler.
        PyCodeEditorController controller = loader.getController();
        controller.setMainWindowController(this);
        controller.setParentStage(stage);
        controller.initView();
        stage.show();
    }
}

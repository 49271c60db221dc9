/*
 * Applies one set of optical, color, turbid-medium, temperature and biochemical settings to many
 * scene components at once, choosing them by wildcard patterns on object and component names. The
 * dialog reads its lists and maps from the main window controller: initView fills the combo boxes
 * from it, and onOK writes into its opticalcomponentMap. Call setMainWindowController before
 * initView so the combo boxes get their items. In initView each section checkbox also enables or
 * disables its pane. onOK turns the two wildcards into anchored regexes, walks every object and
 * its components, and edits or creates the matching property entries.
 */
package less.gui.view;

import java.util.Map;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import less.gui.model.OpticalThermalProperty;

/**
 * Controller for ObjectBatchDefine dialog
 */
public class ObjectsDefineBatchController {
	/**
	 * Wildcard for object names. When left empty, it matches every object, as long as a component
	 * name is given.
	 */
	@FXML
    TextField objectNameEdit;

    /**
     * Wildcard for component names, with the same empty-means-all rule as the object field.
     */
    @FXML
    TextField compNameEdit;

    @FXML
    
    ComboBox<String> opticalPropertyNameCombobox;

    @FXML
    ComboBox<String> temperatureCombobox;

    @FXML
    ComboBox<String> biocheckmicalCombobox;
    
    /**
     * Leaf area density as text, read with Double.parseDouble only when the turbid-medium settings
     * are applied.
     */
    @FXML
    TextField leafAreaDensityEdit;

    @FXML
    ComboBox<String> leafAngleDistCombobox;

    /**
     * Hotspot factor as text, parsed the same way as the leaf area density.
     */
    @FXML
    TextField leafHotspotFactorEdit;
    
    @FXML
    AnchorPane colorAnchor;
    
    @FXML
    ColorPicker colorPicker;
    
    @FXML
    CheckBox colorPickCheck;

    @FXML
    CheckBox opticalPropertyCheck;
    
    /**
     * Decides whether onOK touches the medium settings at all; isTurbidMediumCheck then picks
     * which values are written.
     */
    @FXML
    CheckBox turbidMediumCheck;
    
    @FXML
    AnchorPane turbidAnchor;
    
    @FXML
    CheckBox isTurbidMediumCheck;

    @FXML
    CheckBox temperatureCheck;

    @FXML
    AnchorPane temperatureAnchor;

    @FXML
    CheckBox biochemicalCheck;

    @FXML
    AnchorPane biochemicalAnchor;

    @FXML
    AnchorPane opticalNameAnchor;
    
    /**
     * Supplies the option lists, the object-to-components map and the property map that onOK
     * edits. onOK uses it without a null check, so it must be set before OK is pressed.
     */
    public LessMainWindowController mwController;

    /**
     * Owner of the warning alert; onCancel closes it, so it must be set before the dialog is used.
     */
    private Stage parentStage;
    
    public void setMainWindowController(LessMainWindowController mwController) {
		this.mwController = mwController;
    }
    
    public void setParentStage(Stage parentStage) {
		this.parentStage = parentStage;
    }

    /**
     * Each checkbox and pane pair is first synced to the checkbox's current state and then kept in
     * sync by a listener. The null checks let a layout omit any of these controls.
     */
    public void initView() {
        if (opticalPropertyCheck != null && opticalNameAnchor != null) {
            opticalNameAnchor.setDisable(!opticalPropertyCheck.isSelected());
            opticalPropertyCheck.selectedProperty().addListener((obs, oldVal, newVal) ->
                opticalNameAnchor.setDisable(!newVal)
            );
        }

        if (opticalPropertyNameCombobox != null && mwController != null) {
            // setItems shares the main controller's ObservableList, so later changes to that list
            // appear in the combo box.
            opticalPropertyNameCombobox.setItems(mwController.terrainOpticalData);
        }

        if (temperatureCombobox != null && mwController != null && mwController.projManager != null) {
            temperatureCombobox.setItems(mwController.projManager.temperatureList);
        }

        if (biocheckmicalCombobox != null && mwController != null && mwController.projManager != null) {
            biocheckmicalCombobox.setItems(mwController.projManager.biochemicalList);
        }
        
        if (leafAngleDistCombobox != null) {
        	// Clearing first keeps a second call from adding the six choices twice.
        	leafAngleDistCombobox.getItems().clear();
        	leafAngleDistCombobox.getItems().addAll("Spherical", "Uniform", "Planophile", "Plagiophile", "Erectophile", "Extremophile");
        }
        
        
        if (colorPickCheck != null && colorAnchor != null) {
        	colorAnchor.setDisable(!colorPickCheck.isSelected());
        	colorPickCheck.selectedProperty().addListener((obs, oldVal, newVal) ->
	        	colorAnchor.setDisable(!newVal)
	    	);
        }
        
        if (turbidMediumCheck != null && turbidAnchor != null) {
        	turbidAnchor.setDisable(!turbidMediumCheck.isSelected());
        	turbidMediumCheck.selectedProperty().addListener((obs, oldVal, newVal) ->
        	turbidAnchor.setDisable(!newVal)
        	);
        }

        if (temperatureCheck != null && temperatureAnchor != null) {
            temperatureAnchor.setDisable(!temperatureCheck.isSelected());
            temperatureCheck.selectedProperty().addListener((obs, oldVal, newVal) ->
                temperatureAnchor.setDisable(!newVal)
            );
        }

        if (biochemicalCheck != null && biochemicalAnchor != null) {
            biochemicalAnchor.setDisable(!biochemicalCheck.isSelected());
            biochemicalCheck.selectedProperty().addListener((obs, oldVal, newVal) ->
                biochemicalAnchor.setDisable(!newVal)
            );
        }
    }

    /**
     * Builds an anchored regex in which '*' stands for any run of characters and every other
     * character must match literally. For example, "tree*.obj" becomes "^tree.*\.obj$", which
     * matches "tree01.obj" but not "mytree01.obj". A '?' is escaped, so it matches only a literal
     * question mark. Null or empty input yields a pattern that matches every name.
     */
    private String wildcardToRegex(String wildcard) {
        if (wildcard == null || wildcard.isEmpty()) {
            return "^.*$";
        }
        
        StringBuilder regex = new StringBuilder();
        regex.append("^");
        
        for (char c : wildcard.toCharArray()) {
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '.':
                case '\\':
                case '[':
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '+':
                case '-':
                case '?':
                case '^':
                case '$':
                case '|':
                    regex.append('\\').append(c);
                    break;
                default:
                    regex.append(c);
            }
        }
        
        regex.append("$");
        return regex.toString();
    }

    @FXML
    private void onOK() {
        // At least one of the two name fields must hold text, otherwise nothing is changed.
        if ((objectNameEdit == null || objectNameEdit.getText().isEmpty()) && (compNameEdit == null || compNameEdit.getText().isEmpty())) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(parentStage);
            alert.setTitle("Warning");
            alert.setHeaderText("No Object or Component Specified");
            alert.setContentText("Please specify at least an object name or a component name to apply the batch settings.");
            alert.showAndWait();
            return;
        }

        String objectWildcard = (objectNameEdit != null) ? objectNameEdit.getText() : "";
        String compWildcard = (compNameEdit != null) ? compNameEdit.getText() : "";

        // An empty side becomes "*". For example, an empty object field with component "leaf*"
        // targets the leaf components of every object.
        if (objectWildcard == null || objectWildcard.isEmpty()) {
            objectWildcard = "*";
        }
        if (compWildcard == null || compWildcard.isEmpty()) {
            compWildcard = "*";
        }

        Pattern objectPattern = Pattern.compile(wildcardToRegex(objectWildcard));
        Pattern compPattern = Pattern.compile(wildcardToRegex(compWildcard));

        // All selections are read once here, so every matched component receives the same values.
        boolean applyOpticalName = opticalPropertyCheck != null && opticalPropertyCheck.isSelected();
        boolean applyTemperature = temperatureCheck != null && temperatureCheck.isSelected();
        boolean applyBiochemical = biochemicalCheck != null && biochemicalCheck.isSelected();

        // getSelectedItem returns null when nothing is chosen; the null checks in the loop then
        // skip the setting.
        String opticalName = (opticalPropertyNameCombobox != null) ? opticalPropertyNameCombobox.getSelectionModel().getSelectedItem() : null;
        
        Color componentColor = (colorPicker != null) ? colorPicker.getValue() : null;
        
        boolean isMedium = (isTurbidMediumCheck != null && isTurbidMediumCheck.isSelected());
        boolean applyColor = colorPickCheck != null && colorPickCheck.isSelected();
        boolean applyMedium = turbidMediumCheck != null && turbidMediumCheck.isSelected();
        
        String leafAngleDistribution = (leafAngleDistCombobox != null) ? leafAngleDistCombobox.getSelectionModel().getSelectedItem() : null;
        
        String leafAreaDensity = (leafAreaDensityEdit != null) ? leafAreaDensityEdit.getText() : null;
        
        String leafHotspotFactor = (leafHotspotFactorEdit != null) ? leafHotspotFactorEdit.getText() : null;
        
        
        String temperatureName = (temperatureCombobox != null) ? temperatureCombobox.getSelectionModel().getSelectedItem() : null;
        String biochemName = (biocheckmicalCombobox != null) ? biocheckmicalCombobox.getSelectionModel().getSelectedItem() : null;

        // Every object is tested against its own pattern first, and only the components of
        // matching objects are tested against the component pattern.
        for (Map.Entry<String, ObservableList<String>> entry : mwController.objectsAndCompomentsMap.entrySet()) {
            String objectName = entry.getKey();
            
            if (!objectPattern.matcher(objectName).matches()) {
                continue;
            }

            for (String compName : entry.getValue()) {
                if (!compPattern.matcher(compName).matches()) {
                    continue;
                }

                // The property map key joins the two names with '_'; for example, object "tree"
                // and component "leaf" give "tree_leaf".
                String compKey = objectName + "_" + compName;
                OpticalThermalProperty optProperty;

                // A missing entry is created and stored even if no setting below ends up changing
                // it.
                if (mwController.opticalcomponentMap.containsKey(compKey)) {
                    optProperty = mwController.opticalcomponentMap.get(compKey);
                } else {
                    optProperty = new OpticalThermalProperty();
                    mwController.opticalcomponentMap.put(compKey, optProperty);
                }

                // An empty or missing selection leaves the component's current optical name as it
                // is.
                if (applyOpticalName && opticalName != null && !opticalName.isEmpty()) {
                    optProperty.setOpticalName(opticalName);
                }

                //设置部件颜色
                if (applyColor && componentColor != null) {
                    optProperty.setComponentColor(componentColor);
                }
                
                //设置浑浊介质接口
                if (applyMedium) {
                	// Inside a medium, each leaf parameter is written only when it is given and
                	// valid; blank or unparsable fields keep their previous values.
                	optProperty.setMedium(isMedium);
                	if (isMedium) {
                		if (leafAreaDensity != null && !leafAreaDensity.isEmpty()) {
                			// Text that is not a number is ignored, so the old density stays.
                			try {
                                optProperty.setLeafAreaDensity(Double.parseDouble(leafAreaDensity));
                            } catch (NumberFormatException nfe) {
                            	
                            }
                		}
                		if (leafAngleDistribution != null && !leafAngleDistribution.isEmpty()) {
                			optProperty.setLad(leafAngleDistribution);
                		}
                		if (leafHotspotFactor != null && !leafHotspotFactor.isEmpty()) {
                			try {
                                optProperty.setHotspotFactor(Double.parseDouble(leafHotspotFactor));
                            } catch (NumberFormatException nfe) {
                            	
                            }
                		}
                	}else {
                		// Turning the medium off overwrites all three leaf parameters with these
                		// fixed values, whatever the text fields hold.
                		optProperty.setLad("-");
                		optProperty.setLeafAreaDensity(-999);
                		optProperty.setHotspotFactor(-999);
                	}
                }
                
                // Temperature and biochemical names follow the same rule: they are applied only
                // when the section is checked and a name is selected.
                if (applyTemperature && temperatureName != null && !temperatureName.isEmpty()) {
                    optProperty.setTemperatureName(temperatureName);
                }

                if (applyBiochemical && biochemName != null && !biochemName.isEmpty()) {
                    optProperty.setBiochemName(biochemName);
                }
            }
        }

        // Shown after every run, even when no component matched the patterns. This alert has no
        // owner set, and the dialog stays open afterwards.
        Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
        successAlert.setTitle("Batch Setting Completed");
        successAlert.setHeaderText(null);
        successAlert.setContentText("Batch setting has been successfully applied.");
        successAlert.showAndWait();
    }


    @FXML
    private void onCancel() {
        // Closes the stage set through setParentStage, without applying anything.
        parentStage.close();
    }
}

/*
 * Tests the Objects Batch Define dialog on MainWindowTest's project: which lists it offers, how
 * name patterns with '*' pick object and component pairs, which ticked groups are written into the
 * main window's component map, and how the main window shows the result once the dialog closes.
 * Each test opens the simulation and then the dialog.
 */
package less.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import less.gui.model.OpticalThermalProperty;

class ObjectsBatchDefineTest extends AppTest {
    @BeforeEach
    void openDialog() throws Exception {
        writeParameterFile("project.csv", MainWindowTest.PROJECT);
        openSimulation(simulation);
        clickOn("Tools").clickOn("Objects Batch Define…");
    }

    /**
     * Selects through the selection model on the FX thread instead of clicking through the popup.
     */
    void choose(String comboId, String item) {
        ComboBox<String> combo = lookup(comboId).queryComboBox();
        interact(() -> combo.getSelectionModel().select(item));
    }

    @Test
    void okSetsTickedValuesOnMatchingComponentsAndTheMainWindowShowsThem() throws Exception {
        assertEquals(List.of("leaf_green", "bark"), lookup("#opticalPropertyNameCombobox").queryComboBox().getItems());
        assertEquals(List.of("T300", "T310"), lookup("#temperatureCombobox").queryComboBox().getItems());
        assertEquals(List.of("chl40"), lookup("#biocheckmicalCombobox").queryComboBox().getItems());
        // The optical choice stays disabled until its check box is ticked.
        assertTrue(lookup("#opticalNameAnchor").query().isDisabled());

        // "tree*" matches tree1 and tree2, and "leaf" matches only the leaf component, so two
        // entries are expected.
        clickOn("#objectNameEdit").write("tree*");
        clickOn("#compNameEdit").write("leaf");
        clickOn("#opticalPropertyCheck");
        choose("#opticalPropertyNameCombobox", "bark");
        clickOn("#temperatureCheck");
        choose("#temperatureCombobox", "T310");
        // The first box ticks the medium group and the second sets medium itself.
        clickOn("#turbidMediumCheck").clickOn("#isTurbidMediumCheck");
        clickOn("#leafAreaDensityEdit").write("1.5");
        choose("#leafAngleDistCombobox", "Erectophile");
        clickOn("#leafHotspotFactorEdit").write("0.2");
        clickOn("OK");
        assertTrue(lookup("Batch setting has been successfully applied.").tryQuery().isPresent());
        // ENTER closes the success alert.
        type(KeyCode.ENTER);

        // Keys take the "object_component" form; branch and trunk get no entry.
        assertEquals(Set.of("tree1_leaf", "tree2_leaf"), mw.opticalcomponentMap.keySet());
        for (OpticalThermalProperty p : mw.opticalcomponentMap.values()) {
            assertEquals("bark", p.getOpticalName());
            assertEquals("T310", p.getTemperatureName());
            // Biochemical was not ticked, so it keeps the default.
            assertEquals("-", p.getBiochemName());
            assertTrue(p.isMedium());
            assertEquals(1.5, p.getLeafAreaDensity());
            assertEquals("Erectophile", p.getLad());
            assertEquals(0.2, p.getHotspotFactor());
        }

        // Cancel closes the dialog, whose close handler re-renders the main window's label.
        clickOn("Cancel");
        // No open window still holds the dialog's name field.
        assertFalse(listWindows().stream().anyMatch(w -> w.getScene().lookup("#objectNameEdit") != null));
        clickOn("tree2").clickOn("leaf");
        String shown = lookup("#componentPropertiesLabel").queryLabeled().getText();
        assertTrue(shown.contains("Optical property: bark") && shown.contains("Temperature: T310")
                && shown.contains("Leaf angle distribution: Erectophile"), shown);
        // tree2's trunk has no entry in the map.
        clickOn("trunk");
        assertEquals("No properties defined yet.", lookup("#componentPropertiesLabel").queryLabeled().getText());
    }

    @Test
    void noNamesWarnsAndUntickedMediumResetsLeafValues() throws Exception {
        // Ticking a group with no names given is refused before anything is written.
        clickOn("#turbidMediumCheck");
        clickOn("OK");
        assertTrue(lookup("No Object or Component Specified").tryQuery().isPresent());
        type(KeyCode.ENTER);
        assertTrue(mw.opticalcomponentMap.isEmpty());

        // Only '*' is a wildcard: "tree?" names no object.
        clickOn("#objectNameEdit").write("tree?");
        // ENTER dismisses the alert that OK raised.
        clickOn("OK").type(KeyCode.ENTER);
        assertTrue(mw.opticalcomponentMap.isEmpty());

        // A medium component put straight into the map, as if it had been set earlier.
        OpticalThermalProperty leaf = new OpticalThermalProperty();
        leaf.setMedium(true);
        leaf.setLad("Spherical");
        leaf.setLeafAreaDensity(2);
        leaf.setHotspotFactor(0.1);
        mw.opticalcomponentMap.put("tree1_leaf", leaf);
        // After the alert, focus is handed back to the dialog so the typing reaches it.
        refocus("Objects Batch Define");
        // eraseText(1) drops the '?', so the object name becomes tree1.
        clickOn("#objectNameEdit").eraseText(1).write("1");
        // "l*f" matches leaf but not trunk.
        clickOn("#compNameEdit").write("l*f");
        clickOn("OK").type(KeyCode.ENTER);
        // The existing entry is updated in place, so the test's own object shows the changes.
        assertEquals(Set.of("tree1_leaf"), mw.opticalcomponentMap.keySet());
        // With the medium group ticked and medium unticked, the leaf values go back to their
        // defaults.
        assertFalse(leaf.isMedium());
        assertEquals("-", leaf.getLad());
        assertEquals(-999, leaf.getLeafAreaDensity());
        assertEquals(-999, leaf.getHotspotFactor());
    }
}

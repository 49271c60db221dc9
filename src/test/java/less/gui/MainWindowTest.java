/*
 * Drives the main window: opening a simulation from a project file, reopening a folder without
 * one, the satellite mode that fills the sensor fields from SRF and MTF files, and the tooltip on
 * its label. AppTest gives each test a fresh app and simulation folder.
 */
package less.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

class MainWindowTest extends AppTest {
    /**
     * Two objects that share the components leaf and trunk, which the batch-define tests match
     * with name patterns.
     */
    static final String PROJECT = "optical,leaf_green,bark\n"
            + "temperature,T300,T310\n"
            + "biochemical,chl40\n"
            + "object,tree1,leaf,branch,trunk\n"
            + "object,tree2,leaf,trunk\n";

    @Test
    void openSimulationListsObjectsAndTheirComponents() throws Exception {
        // The console sits at the bottom of the root BorderPane.
        assertSame(mw.outputConsole, ((BorderPane) mw.outputConsole.getScene().getRoot()).getBottom());
        writeParameterFile("project.csv", PROJECT);
        openSimulation(simulation);

        assertEquals(simulation.toString(), mw.simulation_path);
        ListView<String> objects = lookup("#objectsListView").queryListView();
        assertEquals(List.of("tree1", "tree2"), objects.getItems());
        // Clicking the object fills the component list through the selection listener.
        clickOn("tree1");
        assertEquals(List.of("leaf", "branch", "trunk"), lookup("#componentsListView").queryListView().getItems());
        assertEquals(List.of("leaf_green", "bark"), mw.terrainOpticalData);
        assertTrue(mw.outputConsole.getText().endsWith("Opened simulation: " + simulation + "\n"));
    }

    @Test
    void folderWithoutProjectFileLogsOneLineAndClearsTheEarlierSimulation() throws Exception {
        writeParameterFile("project.csv", PROJECT);
        openSimulation(simulation);
        // This folder does not exist, so reading its project file fails.
        Path empty = simulation.resolve("empty");
        String before = mw.outputConsole.getText();
        openSimulation(empty);

        assertTrue(lookup("#objectsListView").queryListView().getItems().isEmpty());
        assertTrue(mw.terrainOpticalData.isEmpty() && mw.projManager.temperatureList.isEmpty()
                && mw.projManager.biochemicalList.isEmpty() && mw.objectsAndCompomentsMap.isEmpty());
        // Only text logged after the second open is checked; the read failure comes first because
        // loading runs before the open message.
        String logged = mw.outputConsole.getText().substring(before.length());
        assertEquals("Cannot read project file: " + empty.resolve("Parameters").resolve("project.csv") + "\n"
                + "Opened simulation: " + empty + "\n", logged);
    }

    @Test
    void satelliteBandSetsSensorFieldsAndUntickingGivesThemBack() throws Exception {
        // B1 responds at 400.4 and 500, B2 at 500 and 600.6; the band field lists them rounded, so
        // B2 gives 500 and 601.
        writeParameterFile("srf.csv", "wavelength,B1,B2\n400.4,0.5,0\n500,0.8,0.1\n600.6,0,0.9\n700,0,0\n");
        writeParameterFile("mtf.csv", "Band,B1,B2\nGSD,0.5,0.3\nH_sat,500000.4,700000.6\n");
        openSimulation(simulation);
        clickOn(mw.orthSRFField).write("srf.csv");
        clickOn(mw.orthMTFField).write("mtf.csv");
        clickOn(mw.orthSatelliteCheckbox);

        // The file's band columns come first and the no-satellite option comes last; B1 is chosen
        // on ticking, and its bands fill the field.
        assertEquals(List.of("B1", "B2", "No Sat Parameter"), mw.orthBandSelectComboBox.getItems());
        assertEquals("400:1,500:1", mw.sensorBandsField.getText());
        clickOn(mw.orthBandSelectComboBox).clickOn("B2");
        assertEquals("500:1,601:1", mw.sensorBandsField.getText());
        assertEquals("333", mw.sensorWidthField.getText());
        assertEquals("333", mw.sensorHeightField.getText());
        // B2's H_sat of 700000.6 is rounded to 700001.
        assertEquals("700001", mw.obsAGLField.getText());
        // In satellite mode the band, size and spectral-band controls are locked while the file
        // fields stay editable.
        assertTrue(Stream.of(mw.sensorBandsField, mw.sensorWidthField, mw.sensorHeightField, mw.DefineSpectralBands)
                .allMatch(Node::isDisabled));
        assertFalse(mw.orthSRFField.isDisabled() || mw.orthMTFField.isDisabled());

        // Choosing no-satellite keeps the last values, unlocks the sensor fields and locks the
        // file fields instead.
        clickOn(mw.orthBandSelectComboBox).clickOn("No Sat Parameter");
        assertEquals("500:1,601:1", mw.sensorBandsField.getText());
        assertFalse(mw.sensorBandsField.isDisabled() || mw.sensorWidthField.isDisabled());
        assertTrue(mw.orthSRFField.isDisabled() && mw.orthMTFField.isDisabled());

        // Unticking unlocks all six controls.
        clickOn(mw.orthSatelliteCheckbox);
        assertTrue(Stream.of(mw.sensorBandsField, mw.sensorWidthField, mw.sensorHeightField, mw.DefineSpectralBands,
                mw.orthSRFField, mw.orthMTFField).noneMatch(Node::isDisabled));
        // Nothing was logged after opening, so valid files give no messages.
        assertTrue(mw.outputConsole.getText().endsWith("Opened simulation: " + simulation + "\n"));
    }

    @Test
    void differingHeadersOfferCommonBandsAndUnreadableFilesLogOneLine() throws Exception {
        // No simulation is opened here; the file fields get absolute paths.
        Path srf = writeParameterFile("srf.csv", "wavelength,B1,B2,B3\n500,0.1,0.2,0.3\n");
        Path mtf = writeParameterFile("mtf.csv", "Band,B2,B3,B4\nGSD,1,2,3\n");
        clickOn(mw.orthSRFField).write(srf.toString());
        clickOn(mw.orthMTFField).write(mtf.toString());
        clickOn(mw.orthSatelliteCheckbox);

        // Only the bands present in both headers, B2 and B3, are offered.
        assertEquals(List.of("B2", "B3", "No Sat Parameter"), mw.orthBandSelectComboBox.getItems());
        String log = mw.outputConsole.getText();
        assertTrue(log.contains("SRF bands: B1,B2,B3\n") && log.contains("MTF bands: B2,B3,B4\n"));
        // B2 has a GSD but no H_sat row: that is said once, though choosing and refreshing both apply.
        assertEquals(1, log.split("Cannot read valid H_sat", -1).length - 1);

        // Enter on the MTF field refreshes from a missing file, which leaves only the no-satellite
        // option and logs exactly one line.
        clickOn(mw.orthMTFField).eraseText(mtf.toString().length()).write("missing.csv").type(javafx.scene.input.KeyCode.ENTER);
        assertEquals(List.of("No Sat Parameter"), mw.orthBandSelectComboBox.getItems());
        assertEquals("Cannot load band list from SRF/MTF file header. Please check both files.\n",
                mw.outputConsole.getText().substring(log.length()));
    }

    @Test
    void satelliteLabelTooltipOpensAfterAQuarterSecond() throws Exception {
        // The label carries an icon graphic.
        assertTrue(lookup("#orthSatelliteLabel").queryLabeled().getGraphic() instanceof FontAwesomeIconView);
        moveTo("#orthSatelliteLabel");
        // 600 ms leaves room past the quarter-second delay for the tooltip to appear.
        sleep(600);
        assertTrue(lookup("#orthSatelliteLabel").queryLabeled().getTooltip().isShowing());
    }
}

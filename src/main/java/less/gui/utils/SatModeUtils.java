/*
 * Fills the orthographic-satellite sensor fields of the main window from two comma-separated
 * files. One file holds spectral response values per wavelength row, and the other holds per-band
 * rows such as GSD and H_sat. refreshOrthBandSelectOptions reads the band header of both files,
 * fills a combo box with the bands they share plus a "No Sat Parameter" entry, and then calls
 * applyOrthBandSelectionToSensorFields. That method resolves the two paths again and finds the
 * chosen band's column in each file. It then writes derived band wavelengths, image width and
 * height, and height above ground into the controller's text fields.
 */
package less.gui.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.control.ComboBox;

import less.gui.view.LessMainWindowController;

public class SatModeUtils {
    private final LessMainWindowController mwController;
    /**
     * Gives the directory that relative SRF and MTF paths are tried against; it is asked for only
     * when the controller has a non-blank simulation path.
     */
    private final Supplier<String> parameterDirPathSupplier;

    public SatModeUtils(LessMainWindowController mwController, Supplier<String> parameterDirPathSupplier){
        this.mwController = mwController;
        this.parameterDirPathSupplier = parameterDirPathSupplier;
    }

    /**
     * Turns a path typed into a field into a Path: null for null or blank input, the path itself
     * if it is absolute, the joined parameter-directory path when that file exists, and the raw
     * relative path in every other case.
     */
    public Path resolveOrthSensorFilePath(String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return null;
        }
        Path p = Paths.get(rawPath.trim());
        if (p.isAbsolute()) {
            return p;
        }
        // Without a simulation path the supplier is not called, so the relative path is returned
        // as typed and resolves against the working directory.
        if (mwController.simulation_path == null || mwController.simulation_path.trim().isEmpty()) {
            return p;
        }
        // For input "srf.csv" the candidate is the supplier's directory joined with "srf.csv"; if
        // no file is there, the bare "srf.csv" is returned instead.
        Path relative = Paths.get(parameterDirPathSupplier.get(), rawPath.trim());
        if (Files.exists(relative)) {
            return relative;
        }
        return p;
    }

    /**
     * Finds the first non-blank line with at least two comma-separated cells whose first cell
     * equals firstColumnName, ignoring case, and returns that line's remaining non-empty cells as
     * band names. An empty list means a missing file, no such header line or a read error.
     */
    public List<String> parseBandColumns(Path file, String firstColumnName) {
        if (file == null || !Files.exists(file)) {
            return Collections.emptyList();
        }
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] parts = trimmed.split(",");
                if (parts.length < 2) {
                    continue;
                }
                // Strips a byte order mark so that a header on the file's first line still
                // matches.
                String first = parts[0].replace("\uFEFF", "").trim();
                if (!first.equalsIgnoreCase(firstColumnName)) {
                    continue;
                }
                List<String> bands = new ArrayList<>();
                // A file column is this list's index plus one, which the row readers below rely on
                // when they use targetBandIndex + 1.
                for (int i = 1; i < parts.length; i++) {
                    String token = parts[i].trim();
                    if (!token.isEmpty()) {
                        bands.add(token);
                    }
                }
                return bands;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Trims the name and then matches it exactly and case-sensitively; returns -1 for a null list
     * or name or an absent band, which callers treat as not found.
     */
    public int findBandIndex(List<String> bands, String bandName) {
        if (bands == null || bandName == null) {
            return -1;
        }
        return bands.indexOf(bandName.trim());
    }

    /**
     * Returns, in file order, the wavelengths from the first cell of each data row where the
     * band's response column is positive. Rows up to and including the header row that starts with
     * "wavelength" are skipped, as are rows too short to reach the column and rows whose cells do
     * not parse as numbers.
     */
    public List<Double> readNonZeroSrfWavelengths(Path srfFile, int targetBandIndex) {
        List<Double> wavelengths = new ArrayList<>();
        if (srfFile == null || !Files.exists(srfFile) || targetBandIndex < 0) {
            return wavelengths;
        }
        try (BufferedReader reader = Files.newBufferedReader(srfFile)) {
            String line;
            boolean headerPassed = false;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] parts = trimmed.split(",");
                // Band index i lives in cell i + 1 because cell 0 is the wavelength; for example,
                // index 2 needs at least 4 cells.
                if (parts.length <= targetBandIndex + 1) {
                    continue;
                }
                String firstToken = parts[0].replace("\uFEFF", "").trim();
                // The header row itself is consumed here and is never parsed as data.
                if (!headerPassed) {
                    if (firstToken.equalsIgnoreCase("wavelength")) {
                        headerPassed = true;
                    }
                    continue;
                }
                try {
                    double wavelength = Double.parseDouble(firstToken);
                    double value = Double.parseDouble(parts[targetBandIndex + 1].trim());
                    // A zero or negative response marks a wavelength outside the band, so that
                    // wavelength is left out.
                    if (value > 0) {
                        wavelengths.add(wavelength);
                    }
                } catch (NumberFormatException ignored) {

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wavelengths;
    }


    /**
     * Builds a comma-separated list of each wavelength rounded to the nearest whole number
     * followed by ":1"; for example, [450.4, 451.6] gives "450:1,452:1". Null entries are skipped,
     * and a null or empty list gives an empty string.
     */
    public String formatOrthSensorBands(List<Double> wavelengths) {
        if (wavelengths == null || wavelengths.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Double wavelength : wavelengths) {
            if (wavelength == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            long rounded = Math.round(wavelength);
            sb.append(rounded).append(":1");
        }
        return sb.toString();
    }

    /**
     * Parses the band's cell in the GSD row; returns null if the file, row or column is missing or
     * the cell is not a number.
     */
    public Double readMtfGsd(Path mtfFile, int targetBandIndex) {
        String gsdToken = readMtfRowValue(mtfFile, "GSD", targetBandIndex);
        if (gsdToken == null) {
            return null;
        }
        try {
            return Double.parseDouble(gsdToken);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as the GSD reader, but for the H_sat row.
     */
    public Double readMtfHsat(Path mtfFile, int targetBandIndex) {
        String hsatToken = readMtfRowValue(mtfFile, "H_sat", targetBandIndex);
        if (hsatToken == null) {
            return null;
        }
        try {
            return Double.parseDouble(hsatToken);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the trimmed cell in column targetBandIndex + 1 of the first row whose first cell
     * matches rowName, ignoring case, and that is long enough to have that column. Returns null
     * when no row matches or reading fails.
     */
    public String readMtfRowValue(Path mtfFile, String rowName, int targetBandIndex) {
        if (mtfFile == null || !Files.exists(mtfFile) || targetBandIndex < 0) {
            return null;
        }
        try (BufferedReader reader = Files.newBufferedReader(mtfFile)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] parts = trimmed.split(",");
                if (parts.length <= targetBandIndex + 1) {
                    continue;
                }
                String rowKey = parts[0].replace("\uFEFF", "").trim();
                if (rowKey.equalsIgnoreCase(rowName)) {
                    return parts[targetBandIndex + 1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only while the satellite checkbox is ticked and a band is chosen. "No Sat Parameter"
     * enables the manual sensor fields and disables the SRF and MTF fields; any real band does the
     * reverse, then overwrites bands, width, height and above-ground height from the files,
     * logging each value it cannot derive while still applying the rest.
     */
    public void applyOrthBandSelectionToSensorFields() {
        if (mwController.orthSatelliteCheckbox == null || !mwController.orthSatelliteCheckbox.isSelected()) {
            return;
        }
        if (mwController.orthBandSelectComboBox == null || mwController.orthBandSelectComboBox.getValue() == null) {
            return;
        }

        String bandName = mwController.orthBandSelectComboBox.getValue().trim();
        // The comparison ignores case and matches the fallback entry that the refresh method
        // appends.
        boolean noSatParameter = "No Sat Parameter".equalsIgnoreCase(bandName);

        if (mwController.orthSRFField != null) {
            mwController.orthSRFField.setDisable(noSatParameter);
        }
        if (mwController.orthMTFField != null) {
            mwController.orthMTFField.setDisable(noSatParameter);
        }
        if (mwController.sensorBandsField != null) {
            mwController.sensorBandsField.setDisable(!noSatParameter);
        }
        if (mwController.sensorWidthField != null) {
            mwController.sensorWidthField.setDisable(!noSatParameter);

        }
        if (mwController.sensorHeightField != null) {
            mwController.sensorHeightField.setDisable(!noSatParameter);
        }
        if (mwController.DefineSpectralBands != null) {
            mwController.DefineSpectralBands.setDisable(!noSatParameter);
        }
        if (noSatParameter) {
            return; // keep user's manual values untouched
        }

        // Paths are resolved again on each call, so edits to the SRF and MTF fields take effect
        // here without a separate refresh.
        String srfPathRaw = mwController.orthSRFField != null ? mwController.orthSRFField.getText() : null;
        String mtfPathRaw = mwController.orthMTFField != null ? mwController.orthMTFField.getText() : null;
        Path srfPath = resolveOrthSensorFilePath(srfPathRaw);
        Path mtfPath = resolveOrthSensorFilePath(mtfPathRaw);

        List<String> srfBands = parseBandColumns(srfPath, "wavelength");
        List<String> mtfBands = parseBandColumns(mtfPath, "Band");
        int srfIndex = findBandIndex(srfBands, bandName);
        int mtfIndex = findBandIndex(mtfBands, bandName);
        // The band must appear in both headers; its position may differ between the two files, so
        // each file is read with its own index.
        if (srfIndex < 0 || mtfIndex < 0) {
            mwController.outputConsole.log("Cannot find selected band in SRF/MTF headers: " + bandName + "\n");
            return;
        }

        List<Double> wavelengths = readNonZeroSrfWavelengths(srfPath, srfIndex);
        if (!wavelengths.isEmpty()) {
            mwController.sensorBandsField.setText(formatOrthSensorBands(wavelengths));
        } else {
            mwController.outputConsole.log("No non-zero wavelength found in SRF for selected band: " + bandName + "\n");
        }

        Double gsd = readMtfGsd(mtfPath, mtfIndex);
        if (gsd != null && gsd > 0) {
            try {
                // Thousands separators are removed from the extents before parsing.
                double xExtent = Double.parseDouble(mwController.sensorXExtentField.getText().replace(",", ""));
                double yExtent = Double.parseDouble(mwController.sensorYExtentField.getText().replace(",", ""));
                // Pixel counts are extent divided by GSD, rounded; for example, an x extent of 100
                // with a GSD of 30 gives 3.
                long sensorWidth = Math.round(xExtent / gsd);
                long sensorHeight = Math.round(yExtent / gsd);
                mwController.sensorWidthField.setText(sensorWidth + "");
                mwController.sensorHeightField.setText(sensorHeight + "");
            } catch (NumberFormatException e) {
                mwController.outputConsole.log("Cannot update image size from GSD because extent fields are invalid.\n");
            }
        } else {
            mwController.outputConsole.log("Cannot read valid GSD from MTF for selected band: " + bandName + "\n");
        }

        Double hsat = readMtfHsat(mtfPath, mtfIndex);
        if (hsat != null && hsat > 0) {
            // H_sat is rounded to a whole number before it is written into the above-ground height
            // field.
            mwController.obsAGLField.setText(Math.round(hsat) + "");
        } else {
            mwController.outputConsole.log("Cannot read valid H_sat from MTF for selected band: " + bandName + "\n");
        }
    }

    /**
     * Rebuilds the combo box items from the SRF and MTF headers and then reapplies the selection,
     * so the sensor fields follow the new band list.
     */
    public void refreshOrthBandSelectOptions(ComboBox<String> orthBandSelectComboBox) {
        if (orthBandSelectComboBox == null) {
            return;
        }
        Path srfPath = resolveOrthSensorFilePath(mwController.orthSRFField.getText());
        Path mtfPath = resolveOrthSensorFilePath(mwController.orthMTFField.getText());
        List<String> srfBands = parseBandColumns(srfPath, "wavelength");
        List<String> mtfBands = parseBandColumns(mtfPath, "Band");

        // Keeps header order and drops duplicate band names.
        LinkedHashSet<String> bandItems = new LinkedHashSet<>();
        if (!srfBands.isEmpty() && !mtfBands.isEmpty()) {
            // When the headers differ, only the bands present in both are offered, in SRF order,
            // and both headers are logged for comparison.
            if (!srfBands.equals(mtfBands)) {
                LinkedHashSet<String> common = new LinkedHashSet<>(srfBands);
                common.retainAll(mtfBands);
                bandItems.addAll(common);
                mwController.outputConsole.log("SRF and MTF band columns are not consistent. Please check the two files.\n");
                mwController.outputConsole.log("SRF bands: " + String.join(",", srfBands) + "\n");
                mwController.outputConsole.log("MTF bands: " + String.join(",", mtfBands) + "\n");
            } else {
                bandItems.addAll(srfBands);
            }
        } else if (mwController.orthSatelliteCheckbox != null && mwController.orthSatelliteCheckbox.isSelected()) {
            mwController.outputConsole.log("Cannot load band list from SRF/MTF file header. Please check both files.\n");
        }
        // Always appended last, so manual entry stays selectable even when no bands load.
        bandItems.add("No Sat Parameter");

        orthBandSelectComboBox.getItems().setAll(bandItems);
        if (!orthBandSelectComboBox.getItems().isEmpty()) {
            // The previous choice is kept while it is still offered; otherwise the first item is
            // selected.
            if (orthBandSelectComboBox.getValue() == null || !orthBandSelectComboBox.getItems().contains(orthBandSelectComboBox.getValue())) {
                orthBandSelectComboBox.getSelectionModel().selectFirst();
            }
        } else {
            orthBandSelectComboBox.getSelectionModel().clearSelection();
        }

        applyOrthBandSelectionToSensorFields();
    }

}

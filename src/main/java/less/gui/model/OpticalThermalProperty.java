/*
 * Holds the settings of one component, kept in the main window's map under "object_component" and
 * rendered by its properties label. It has plain getters and setters with no checks. The leaf
 * values carry meaning only when medium is true, and the batch tool puts them back to the defaults
 * set here when a component stops being a medium.
 */
package less.gui.model;

import javafx.scene.paint.Color;

/**
 * Optical, thermal and biochemical properties of one object component. A new one is not a turbid
 * medium and holds the leaf values of a non-medium: "-" and -999.
 */
public class OpticalThermalProperty {
    private String opticalName = "-";
    /**
     * Starts null; the properties label shows a null color as "-".
     */
    private Color componentColor;
    private boolean medium = false;
    /**
     * -999 marks an unset number, as "-" marks an unset name.
     */
    private double leafAreaDensity = -999;
    private String lad = "-";
    private double hotspotFactor = -999;
    private String temperatureName = "-";
    private String biochemName = "-";

    public String getOpticalName() {
        return opticalName;
    }

    public void setOpticalName(String opticalName) {
        this.opticalName = opticalName;
    }

    public Color getComponentColor() {
        return componentColor;
    }

    public void setComponentColor(Color componentColor) {
        this.componentColor = componentColor;
    }

    public boolean isMedium() {
        return medium;
    }

    public void setMedium(boolean medium) {
        this.medium = medium;
    }

    public double getLeafAreaDensity() {
        return leafAreaDensity;
    }

    public void setLeafAreaDensity(double leafAreaDensity) {
        this.leafAreaDensity = leafAreaDensity;
    }

    public String getLad() {
        return lad;
    }

    public void setLad(String lad) {
        this.lad = lad;
    }

    public double getHotspotFactor() {
        return hotspotFactor;
    }

    public void setHotspotFactor(double hotspotFactor) {
        this.hotspotFactor = hotspotFactor;
    }

    public String getTemperatureName() {
        return temperatureName;
    }

    public void setTemperatureName(String temperatureName) {
        this.temperatureName = temperatureName;
    }

    public String getBiochemName() {
        return biochemName;
    }

    public void setBiochemName(String biochemName) {
        this.biochemName = biochemName;
    }
}

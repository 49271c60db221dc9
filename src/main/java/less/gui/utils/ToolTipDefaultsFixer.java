/*
 * Static JavaFX tooltip helpers: one puts a blue info icon on a label and attaches a tooltip with
 * the given text. The other shortens the delay before a tooltip appears and lengthens how long it
 * stays, by reflecting into the tooltip class's private behaviour object and its timers, printing
 * any failure.
 */
package less.gui.utils;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.lang.reflect.Field;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class ToolTipDefaultsFixer {
    public static void setLabelToolTipWithIcon(Label label, String text) {
        FontAwesomeIconView iconView = new FontAwesomeIconView(FontAwesomeIcon.INFO);
        iconView.setFill(Color.BLUE);
        label.setGraphic(iconView);
        label.setTooltip(new Tooltip(text));
    }

    /**
     * Sets a 250 ms show delay and a 50 second visible time. The field is looked up on the runtime
     * class, so it is found only for a plain Tooltip, not a subclass.
     */
    public static void hackTooltipStartTiming(Tooltip tooltip) {
        try {
            Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
            fieldBehavior.setAccessible(true);
            Object objBehavior = fieldBehavior.get(tooltip);

            Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
            fieldTimer.setAccessible(true);
            Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

            // Replacing the key frames sets the timer's length, so a single frame at 250 ms makes
            // activation finish after that delay.
            objTimer.getKeyFrames().clear();
            objTimer.getKeyFrames().add(new KeyFrame(new Duration(250)));

            fieldTimer = objBehavior.getClass().getDeclaredField("hideTimer");
            fieldTimer.setAccessible(true);
            objTimer = (Timeline) fieldTimer.get(objBehavior);

            objTimer.getKeyFrames().clear();
            objTimer.getKeyFrames().add(new KeyFrame(new Duration(50000)));
            // The behaviour resets its timers from the tooltip's own delays each time it starts
            // them, so these are set as well.
            tooltip.setShowDelay(new Duration(250));
            tooltip.setShowDuration(new Duration(50000));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

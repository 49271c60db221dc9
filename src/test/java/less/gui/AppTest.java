/*
 * Base for the GUI tests: each test gets a fresh MainApp started through TestFX, its main-window
 * controller in mw, and a JUnit temporary folder to use as the simulation. Parameter files are
 * written under its Parameters folder, where the controller looks for them. Calls that touch the
 * UI run through interact, on the FX thread.
 */
package less.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import less.gui.view.LessMainWindowController;

/**
 * Starts the program as its start does, with a simulation folder to fill, and ends it after each
 * test.
 */
abstract class AppTest extends FxRobot {
    MainApp app;
    LessMainWindowController mw;

    @TempDir
    Path simulation;

    @BeforeEach
    void startApp() throws Exception {
        // Must come before setupApplication, which starts the app on the registered primary stage.
        FxToolkit.registerPrimaryStage();
        app = (MainApp) FxToolkit.setupApplication(MainApp.class);
        mw = app.controller;
    }

    @AfterEach
    void stopApp() throws Exception {
        // Closes leftover windows, then stops the app, which shuts the gateway so the next test's
        // gateway can start.
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(app);
    }

    Path writeParameterFile(String name, String content) throws IOException {
        Path file = simulation.resolve("Parameters").resolve(name);
        Files.createDirectories(file.getParent());
        // createDirectories also accepts a folder made by an earlier write.
        return Files.writeString(file, content);
    }

    void openSimulation(Path folder) {
        interact(() -> mw.openSimulation(folder.toString()));
    }

    /** With no window manager here, a closed alert hands the focus back to no window. */
    void refocus(String windowTitle) {
        interact(() -> window(windowTitle).requestFocus());
    }

    static void waitUntil(BooleanSupplier condition) throws TimeoutException {
        // Polls the condition until it holds, and throws TimeoutException after 20 seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
    }
}

/*
 * Loads the main window from its FXML, keeps its controller, and starts a py4j gateway that hands
 * Python scripts a PyLessEntryPoint bound to that controller. The gateway is created after the
 * controller exists and is shut down when JavaFX stops the application. A gateway that fails to
 * start only logs a line to the console, and the window still opens.
 */
package less.gui;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import less.gui.helper.PyLessEntryPoint;
import less.gui.view.LessMainWindowController;
import py4j.GatewayServer;
import py4j.Py4JNetworkException;

/**
 * Starts the program: the main window, and the py4j gateway through which Python scripts reach it
 * as `less`.
 */
public class MainApp extends Application {
    /**
     * Package-visible; the tests read the controller through app.controller.
     */
    LessMainWindowController controller;
    private GatewayServer gateway;

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(LessMainWindowController.class.getResource("LessMainWindow.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.setTitle("LESS");
        // Valid only after load(), which creates the controller.
        controller = loader.getController();
        // The default port on loopback, where the scripts' JavaGateway() looks for it.
        gateway = new GatewayServer(new PyLessEntryPoint(controller));
        try {
            gateway.start();
        } catch (Py4JNetworkException e) {
            controller.outputConsole.log("Python gateway not started: " + e.getMessage() + "\n");
        }
        stage.show();
    }

    @Override
    public void stop() {
        gateway.shutdown();
    }

    public static void main(String[] args) {
        launch(args);
        // A run still going when its editor closed keeps the editor's worker thread, which would hold
        // the JVM open.
        System.exit(0);
    }
}

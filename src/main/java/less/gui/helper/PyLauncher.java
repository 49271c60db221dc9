/*
 * Resolves the paths and the interpreter name that the Python side needs, from system properties
 * and with no state of its own. The SDK path is built on the install folder, so both follow the
 * working directory.
 */
package less.gui.helper;

import java.nio.file.Paths;

/**
 * Where the program and the Python that runs its scripts are found.
 */
public class PyLauncher {
    /**
     * The folder the program runs from.
     */
    public static String getLESSInstallFolder() {
        return System.getProperty("user.dir");
    }

    /**
     * The Python SDK folder inside the install folder, which the code examples add to sys.path.
     */
    public static String getPyLessSDKPath() {
        return Paths.get(getLESSInstallFolder(), "python", "pyLessSDK").toString();
    }

    /**
     * The Python interpreter on the PATH: "python" on Windows, "python3" elsewhere.
     */
    public static String getPyexe() {
        // An os.name such as "Windows 10" lowercases to a string starting with "windows".
        return System.getProperty("os.name").toLowerCase().startsWith("windows") ? "python" : "python3";
    }
}

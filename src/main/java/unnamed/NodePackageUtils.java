/*
 * Reads Node.js package.json metadata to locate and describe modules. The helpers read single
 * fields, test for a runtime dependency, and build a name and version identifier. getMainFile
 * walks from a path inside node_modules up to the module root, including scoped packages. From
 * there it picks the entry file from "main", then index.js, then a file named after the package. A
 * missing entry is an error for direct modules and only a logged error otherwise.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public final class NodePackageUtils {

    /**
     * Shared logger, used only for read failures in getPackageIdentifier.
     */
    private static ViaLogger logger = ViaLogger.getInstance();

    /**
     * Gets the field specified {@code fieldName} from package json
     */
    @SneakyThrows
    public static String getPackageJsonField(File path, String fieldName) {
        // Returns null for a non-directory, a missing package.json or a missing field, so callers
        // must check for null.
        if (!path.isDirectory()) {
            return null;
        } else {
            File packageJson = new File(path, "package.json");
            if (packageJson.isFile()) {
                // Read with the platform default charset.
                String fileContent = FileUtils.readFileToString(packageJson);
                JSONObject json = new JSONObject(fileContent);
                if (json.has(fieldName)) {
                    return json.getString(fieldName);
                }
            }

            return null;
        }
    }

    /**
     * Indicates whether the module has a dependency of the specified {@code packageName}.
     */
    @SneakyThrows
    public static boolean hasPackageDependency(File startDir, String packageName) {
        // A missing directory throws an exception, while an existing directory without
        // package.json simply returns false.
        if (!startDir.isDirectory()) {
            throw new AnalysisException("Could not open package.json file: " + startDir.toString());
        }
        File packageJson = new File(startDir, "package.json");
        if (!packageJson.isFile()) {
            return false;
        }
        String fileContent = FileUtils.readFileToString(packageJson);
        JSONObject json = new JSONObject(fileContent);
        String dependencyName = "dependencies";
        if (json.has(dependencyName)) {
            // Only the "dependencies" object is checked, so packages listed elsewhere return
            // false.
            return json.getJSONObject(dependencyName).has(packageName);
        }
        return false;
    }

    /**
     * Gets the main file in the specified moduleDirectory.
     * If the path specified by moduleDirectory is part of a scoped module,
     * the path is adjusted accordingly.
     *
     * It looks as follows:
     * if module/.../node_modules/modX/package.json contains a main filed, extract this path [principal]
     * else if node_modules/modX/index.js exists [index match]
     * else if node_modules/modX/modX.js exists [name match]
     * else return null
     */
    @SneakyThrows
    public static File getMainFile(File libDir, boolean isDirect) {

        // resolve scoped modules
        File dest = libDir;
        // Example: /p/node_modules/mod/lib/x climbs to /p/node_modules/mod. For
        // /p/node_modules/@s/pkg/lib it stops at pkg because the parent starts with "@". Paths
        // without "node_modules" are not changed.
        while(dest.getParentFile() != null
            && !dest.getParentFile().getName().equals("node_modules")
            && !dest.getParentFile().getName().startsWith("@") // heuristic to handle nested scoped specifiers
            && dest.getPath().contains("node_modules")) {
                dest = dest.getParentFile();
        }
        File fakedModuleDirectory = dest;
        File principal = null;
        String mainKey = "main";

        String packageName = dest.getName();
        File packageDirectory = dest;

        // [principal]
        String main = null;
        if (packageDirectory.isDirectory()) {
            File packageConfig = new File(packageDirectory, "package.json");
            if (packageConfig.isFile()) {
                String configContent = FileUtils.readFileToString(packageConfig);
                JSONObject json = new JSONObject(configContent);
                if (json.has(mainKey)) {
                    main = json.getString(mainKey);
                    File mainFile = new File(packageDirectory, main);
                    // A main value such as "lib/main" that is missing or lacks ".js" is retried as
                    // "lib/main.js", and kept unchanged if that file does not exist either.
                    if (!mainFile.exists() || !mainFile.getName().endsWith(".js")) {
                        File mainJs = new File(mainFile.getCanonicalPath() + ".js");
                        if (mainJs.exists()) {
                            mainFile = mainJs;
                        }
                    }
                    main = mainFile.getCanonicalPath();
                }
            }

            if (main == null) {
                // [index match]
                File index = new File(packageDirectory.getCanonicalPath() + File.separator + "index.js");
                if (!index.exists()) {
                    // [name match]
                    File nameMatch = new File(packageDirectory.getCanonicalPath() + File.separator + packageName + ".js");
                    if (nameMatch.exists()) {
                        principal = nameMatch;
                    }
                } else {
                    principal = index;
                }
            } else {
                // [index match]
                principal = new File(main);
                // A main value pointing to a directory resolves to that directory's index.js, or
                // to null when there is none.
                if (principal.isDirectory()) {
                    File principalIndex = new File(principal.getCanonicalPath() + File.separator + "index.js");
                    if (principalIndex.exists()) {
                        principal = principalIndex;
                    } else {
                        principal = null;
                    }
                }
            }
        }

        if (principal == null || !principal.exists()) {
            String detailedMessage = " The module in path " + fakedModuleDirectory.getCanonicalPath() + " does not point to a valid entry file.";
            String shortMessage = String.format(" The module %s does not point to a valid entry file (%s).", fakedModuleDirectory.getName(), fakedModuleDirectory.getCanonicalPath());

            // Direct modules throw after logging EUA250. Other modules log EUA255 and return
            // principal, which may be null or a file that does not exist.
            if (isDirect) {
                ViaLogger.getInstance().error(MessageCode.EUA250, shortMessage, detailedMessage);
                throw new AnalysisException("Failed to get main file of module " + fakedModuleDirectory.getName());
            } else {
                ViaLogger.getInstance().error(MessageCode.EUA255, shortMessage, detailedMessage);
            }
        }
        return principal;
    }

    public static Optional<PackageIdentifier> getPackageIdentifier(String absolutePath) {
        try {
            File path = new File(absolutePath);
            if (!path.isDirectory()) {
                // A file path is replaced by its parent directory, so both a package.json
                // directory and a file inside it work.
                path = path.getParentFile();
            }
            String name = getPackageJsonField(path, "name");
            String version = getPackageJsonField(path, "version");
            // Both name and version must be present; otherwise the result is empty.
            if (name != null && version != null) {
                return Optional.of(new PackageIdentifier(name, version));
            }
        } catch (Exception e) {
            // only read failures are handled here, anything else is passed on
            if (!(e instanceof IOException)) {
                throw e;
            }
            // The IOException escapes getPackageJsonField undeclared through SneakyThrows, so the
            // broad catch is what reaches it here.
            logger.log(MessageCode.EUA110 + ": failed to read package identifier in " + absolutePath);
        }
        return Optional.empty();
    }
}

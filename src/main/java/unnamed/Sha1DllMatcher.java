package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.stream.Collectors;

import lorlerix.via.api.vulnerability.mapping.ClearedDll;

/**
 * Picks DLL files by the sha1 of their content.
 */
public final class Sha1DllMatcher {

    /**
     * The paths whose file has the given sha1 (letter case aside). A null sha1 or an unreadable
     * file matches nothing.
     */
    public Set<String> matchBySha1(Set<String> dllPaths, String sha1) {
        if (sha1 == null) {
            return Set.of();
        }
        return dllPaths.stream()
                .filter(path -> sha1.equalsIgnoreCase(sha1Of(path)))
                .collect(Collectors.toSet());
    }

    /**
     * The paths no cleared DLL matches. A cleared DLL matches a path when its sha1, if given, is
     * the file's sha1 and its name, if given, is the file's name; one with neither matches
     * nothing.
     */
    public Set<String> removeCleared(Set<String> dllPaths, Set<ClearedDll> clearedDlls) {
        return dllPaths.stream()
                .filter(path -> clearedDlls.stream().noneMatch(cleared -> isCleared(path, cleared)))
                .collect(Collectors.toSet());
    }

    private static boolean isCleared(String path, ClearedDll cleared) {
        if (cleared.getSha1() == null && cleared.getName() == null) {
            return false;
        }
        return (cleared.getName() == null || cleared.getName().equalsIgnoreCase(Paths.get(path).getFileName().toString()))
                && (cleared.getSha1() == null || cleared.getSha1().equalsIgnoreCase(sha1Of(path)));
    }

    private static String sha1Of(String path) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(path))));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}

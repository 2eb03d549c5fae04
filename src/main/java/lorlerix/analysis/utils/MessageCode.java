/*
 * Defines the fixed set of EUA message codes, each with a three-digit number, an optional
 * user-facing description and a flag that marks internal codes. toString builds the text other
 * code embeds in logs; ViaLogger.debug, for example, puts it in front of its two message strings.
 * The nested UserMessages class holds the description strings as constants.
 */
package lorlerix.analysis.utils;

import org.apache.commons.lang3.StringUtils;

public enum MessageCode {

    EUA010("010", UserMessages.EUA010_MSG),
    /**
     * Codes built with true here report isEuaInternal as true. That covers 011, 530, 540 and 560;
     * every other code gets false from the two-argument constructor.
     */
    EUA011("011", UserMessages.EUA011_INTERNAL_MSG, true),
    EUA020("020", UserMessages.EUA020_MSG),
    EUA025("025", UserMessages.EUA025_MSG),
    /**
     * An empty description is stored as "", not null, so getDescription returns "" for such codes
     * and toString leaves out the colon.
     */
    EUA030("030", ""),
    EUA040("040", ""),
    EUA070("070", ""),
    EUA110("110", ""),
    EUA115("115", ""),
    EUA120("120", ""),
    EUA130("130", ""),
    EUA140("140", ""),
    EUA145("145", UserMessages.EUA145_MSG),
    EUA147("147", ""),
    EUA150("150", ""),
    EUA160("160", ""),
    EUA170("170", ""),
    EUA190("190", UserMessages.EUA190_MSG),
    EUA220("220", UserMessages.EUA220_MSG),
    EUA250("250", UserMessages.EUA250_MSG),
    EUA255("255", UserMessages.EUA255_MSG),
    EUA260("260", ""),
    EUA270("270", ""),
    EUA275("275", ""),
    EUA280("280", UserMessages.EUA280_MSG),
    EUA290("290", UserMessages.EUA290_MSG),
    EUA530("530", "", true),
    EUA540("540", UserMessages.EUA540_INTERNAL_MSG, true),
    EUA560("560", "", true);

    private final String errorCode;
    private final String description;
    private final boolean isEuaInternal;

    MessageCode(String errorCode, String description) {
        this(errorCode, description, false);
    }

    public boolean isEuaInternal() {
        return isEuaInternal;
    }

    MessageCode(String errorCode, String description, boolean isEuaInternal) {
        this.errorCode = errorCode;
        this.description = description;
        this.isEuaInternal = isEuaInternal;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Worked examples: EUA030 gives "[EUA030]", and EUA025 gives "[EUA025]: EUA is not enabled
        // for the organization".
        String result = "[EUA" +errorCode + "]";
        // isNotBlank also treats a whitespace-only description as absent.
        if (StringUtils.isNotBlank(description)) {
            result += ": " + description;
        }
        return result;
    }

    /**
     * Description strings referenced by the constants above; as compile-time constants they are
     * inlined wherever they are used.
     */
    public static class UserMessages {
        public static final String EUA010_MSG = "A dependency filename was not found or is possibly corrupted";
        public static final String EUA011_INTERNAL_MSG = "An accessory filename was not found or is possibly corrupted";
        public static final String EUA020_MSG = "Check connectivity and verify that the wss url parameter in the File System Agent configuration is set correctly";
        public static final String EUA025_MSG = "EUA is not enabled for the organization";

        public static final String EUA145_MSG = "LorleRix Prioritize will not run if the jdk bin folder is not specified in the PATH environment variable. Verify that PATH includes jdk bin folder (e.g., /jdk/bin)";
        public static final String EUA190_MSG = "LorleRix Prioritize will not run if the system cannot locate a valid analysis target";
        public static final String EUA220_MSG = "Could not TranslatorToCAst";
        public static final String EUA250_MSG = "Main file is either missing, invalid or empty in the proprietary code (JS).";
        public static final String EUA255_MSG = "Main file is either missing, invalid or empty in one of the modules (JS).";
        public static final String EUA260_MSG = "No application classes to analyze. Please verify that the appPath artifact is not empty.";
        public static final String EUA260_MSG_EAR = "No application classes to analyze. Please verify that the application artifact is not listed as extension (dependency).";
        public static final String EUA280_MSG = "Issues with missing details were encountered while trying to analyze library";
        public static final String EUA290_MSG = "The language of the vulnerable element is different than its library language.";
        public static final String EUA540_INTERNAL_MSG = "Failed to add JavaScript precise trace";
    }

}

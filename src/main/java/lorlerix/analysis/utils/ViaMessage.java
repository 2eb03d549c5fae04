package lorlerix.analysis.utils;

import java.util.Objects;

/**
 * A message of the via log. A message with a code is an issue to report; its text is what the
 * user is shown, and the internal message carries the details.
 */
public class ViaMessage {

    public final MessageCode code;
    private final String text;
    private final String internalMessage;

    public ViaMessage(String message) {
        this(message, null, null);
    }

    public ViaMessage(String internalMessage, MessageCode code, String displayedToUser) {
        this.internalMessage = internalMessage;
        this.code = code;
        this.text = displayedToUser;
    }

    public String getCode() {
        return code == null ? null : code.toString();
    }

    public String getText() {
        return text;
    }

    public boolean isIssue() {
        return code != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViaMessage)) {
            return false;
        }
        ViaMessage that = (ViaMessage) o;
        return code == that.code && Objects.equals(text, that.text) && Objects.equals(internalMessage, that.internalMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, text, internalMessage);
    }

    @Override
    public String toString() {
        if (code == null) {
            return internalMessage;
        }
        return code + " " + text + " " + internalMessage;
    }
}

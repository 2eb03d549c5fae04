package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Writes are ignored, so the inherited buffer always stays empty and writeTo copies nothing.
 */
final class NullOutputStream
        extends ByteArrayOutputStream {
    /**
     * Private; NullPrintStream instantiates through the package-private constructor.
     */
    private NullOutputStream() {
    }

    @Override
    public void write(final int b) {
        // Do nothing, this is the null pattern.
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        // Do nothing, this is the null pattern.
    }

    @Override
    public void writeTo(final OutputStream out) {
        // Do nothing, this is the null pattern.
    }

    /**
     * The byte argument is ignored; it only gives NullPrintStream a non-private constructor.
     */
    NullOutputStream(byte b) {
        this();
    }
}

/*
 * A PrintStream whose output is discarded by a NullOutputStream sink.
 */
package unnamed;

import java.io.PrintStream;

public final class NullPrintStream
        extends PrintStream {
    public NullPrintStream() {
        super(new NullOutputStream((byte) 0));
    }
}

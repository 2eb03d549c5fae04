package lorlerix.analysis.server;

/**
 * The server's answers as exceptions a ServerSender may throw.
 */
public final class FSAgentServer {

    private FSAgentServer() {
    }

    /**
     * The server refuses the query: effective usage analysis is not enabled for the organization.
     */
    public static class OrganizationEUANotEnabledException extends Exception {

        public OrganizationEUANotEnabledException(String message) {
            super(message);
        }
    }
}

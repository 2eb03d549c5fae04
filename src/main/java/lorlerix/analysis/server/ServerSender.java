package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Handed in by the caller: sends the dependencies to the server and gives its reply.
 */
@FunctionalInterface
public interface ServerSender<T> {

    T send(Collection<DependencyInfo> dependencies) throws Exception;
}

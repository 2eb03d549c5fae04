// Stands in for the agent's VulnerableEntity, which cannot be had: a plain gson bean with the
// members this library calls.
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A vulnerable element as the agent knows it: its full name and its ids (-1 for an element the
 * analysis replaced), and, in an analysis result, the call paths through which the application
 * reaches it, each path starting at the application's method.
 */
public class VulnerableEntity {

    private String name;
    private long id;
    private long libraryId;
    private List<List<String>> traces = new ArrayList<>();

    public VulnerableEntity(String name, long id, long libraryId) {
        this.name = name;
        this.id = id;
        this.libraryId = libraryId;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public long getLibraryId() {
        return libraryId;
    }

    public List<List<String>> getTraces() {
        return traces;
    }
}

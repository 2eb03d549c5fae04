package unnamed;

import java.time.Instant;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Writes AnalysisMetadata to metadata.json: its instants, kept only to time the run, are left out
 * (gson cannot read the fields of java.time classes); the durations they gave are written.
 */
public class MetadataAdapter implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return type == Instant.class;
    }
}

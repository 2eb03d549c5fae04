package unnamed;

import java.util.Set;

import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Takes the server's elements as they are, when they name a method of a class; the
 * vulnerabilities of the dependencies left out of the analysis (ignoredSet, by sha1) are skipped.
 */
public final class DefaultResolver extends ElementResolver {
    private final Set<String> ignoredSet;

    public DefaultResolver(GlobalAnalysisResult globalResult, ResultUpdater resultUpdater, Set<String> ignoredSet) {
        super(globalResult, resultUpdater);
        this.ignoredSet = ignoredSet;
    }

    @Override
    protected boolean isResolved(String sha1) {
        return !ignoredSet.contains(sha1);
    }

    @Override
    protected boolean exists(String element) {
        return !ResultMerger.className(element).isEmpty();
    }
}

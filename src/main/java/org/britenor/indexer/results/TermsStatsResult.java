package org.britenor.indexer.results;

import java.util.List;
import java.util.Map;

/**
 * One row a group, as Searches.termsStats describes it.
 */
public class TermsStatsResult {
    private final List<Map<String, Object>> results;

    public TermsStatsResult(List<Map<String, Object>> results) {
        this.results = results;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}

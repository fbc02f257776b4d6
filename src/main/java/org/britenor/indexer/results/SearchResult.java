/*
 * Holds the messages of one Searches.search call in the order Elasticsearch returned them.
 */
package org.britenor.indexer.results;

import java.util.List;

public class SearchResult {
    private final List<ResultMessage> results;

    public SearchResult(List<ResultMessage> results) {
        this.results = results;
    }

    public List<ResultMessage> getResults() {
        return results;
    }
}

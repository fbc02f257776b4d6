/*
 * Builds and sends Elasticsearch searches through the high-level REST client. Both public methods
 * build the same bool query in query() and send it through the private search(), which picks the
 * index names and turns an IOException into an unchecked one. termsStats turns terms-aggregation
 * buckets into plain maps, and search turns hits into ResultMessage objects. Apart from the
 * injected client and configuration the class holds no state.
 */
package org.britenor.indexer.searches;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.britenor.Configuration;
import org.britenor.indexer.results.ResultMessage;
import org.britenor.indexer.results.SearchResult;
import org.britenor.indexer.results.TermsStatsResult;
import org.britenor.plugin.Message;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.Stats;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Searches the messages in Elasticsearch. Both searches match the query and the filter as
 * query_string queries, and the timestamp within the range, both ends included. Null indices
 * mean the configured index.
 */
public class Searches {
    /**
     * Which value ranks the groups: COUNT the message count, TERM a cardinality sub-aggregation,
     * the others a value of the stats sub-aggregation.
     */
    public enum TermsStatsOrder {
        COUNT, MIN, MAX, MEAN, TOTAL, TERM
    }

    private final RestHighLevelClient client;
    private final Configuration configuration;

    @Inject
    public Searches(RestHighLevelClient client, Configuration configuration) {
        this.client = client;
        this.configuration = configuration;
    }

    /**
     * Groups the matching messages by keyField: at most size groups, highest first by the value
     * the order names. A row a group holds key_field (String) and count (Long); with includeStats
     * also min, max, mean and total (Double) of valueField; for TERM the cardinality (Long) of
     * valueField, or of keyField when valueField is empty.
     */
    public TermsStatsResult termsStats(String keyField, String valueField, boolean includeStats, TermsStatsOrder order, int size,
                                       String query, String filter, @Nullable Set<String> indices, TimeRange range) {
        // size caps the number of groups returned, e.g. size 10 keeps only the top ten after
        // ordering.
        final TermsAggregationBuilder terms = AggregationBuilders.terms("terms").field(keyField).size(size);
        // MIN, MAX, MEAN and TOTAL order by this stats sub-aggregation, so they need includeStats
        // true.
        if (includeStats) {
            terms.subAggregation(AggregationBuilders.stats("stats").field(valueField));
        }
        switch (order) {
            case COUNT:
                terms.order(BucketOrder.count(false));
                break;
            case TERM:
                // An empty or null valueField falls back to counting the distinct values of
                // keyField itself.
                terms.subAggregation(AggregationBuilders.cardinality("cardinality").field(Strings.isNullOrEmpty(valueField) ? keyField : valueField));
                // false means descending, so groups with the most distinct values come first.
                terms.order(BucketOrder.aggregation("cardinality", false));
                break;
            default:
                final String metric = order == TermsStatsOrder.MEAN ? "avg" : order == TermsStatsOrder.TOTAL ? "sum" : order.name().toLowerCase(Locale.ROOT);
                terms.order(BucketOrder.aggregation("stats", metric, false));
        }
        // size(0) asks for no hits, only the aggregation, since the rows come from the buckets
        // alone.
        final SearchResponse response = search(indices, new SearchSourceBuilder().query(query(query, filter, range)).size(0).aggregation(terms));
        final List<Map<String, Object>> rows = new ArrayList<>();
        // The buckets come back in the order set above, so rows keep that ranking.
        for (Terms.Bucket bucket : ((Terms) response.getAggregations().get("terms")).getBuckets()) {
            final Map<String, Object> row = new HashMap<>();
            // The key is always a string, e.g. a numeric key 10 becomes "10".
            row.put("key_field", bucket.getKeyAsString());
            row.put("count", bucket.getDocCount());
            if (includeStats) {
                final Stats stats = bucket.getAggregations().get("stats");
                row.put("min", stats.getMin());
                row.put("max", stats.getMax());
                row.put("mean", stats.getAvg());
                row.put("total", stats.getSum());
            }
            if (order == TermsStatsOrder.TERM) {
                // The cardinality aggregation gives an approximate count once the number of
                // distinct values is large.
                row.put("cardinality", ((Cardinality) bucket.getAggregations().get("cardinality")).getValue());
            }
            rows.add(row);
        }
        return new TermsStatsResult(rows);
    }

    /**
     * The matching messages sorted as asked, from offset on, at most limit of them.
     */
    public SearchResult search(String query, String filter, @Nullable Set<String> indices, TimeRange range, int limit, int offset, Sorting sorting) {
        // from and size page through the hits, e.g. offset 20 and limit 10 return hits 21 to 30;
        // SortOrder.fromString accepts the enum names ASC and DESC.
        final SearchSourceBuilder source = new SearchSourceBuilder().query(query(query, filter, range)).from(offset).size(limit)
                .sort(sorting.getField(), SortOrder.fromString(sorting.getDirection().name()));
        final List<ResultMessage> results = new ArrayList<>();
        for (SearchHit hit : search(indices, source).getHits()) {
            // The id is the document id and the fields are the stored source; the index is the
            // concrete one the hit came from, even when the configured index is a pattern.
            results.add(new ResultMessage(hit.getIndex(), new Message(hit.getId(), hit.getSourceAsMap())));
        }
        return new SearchResult(results);
    }

    /**
     * The query string scores through must, while the filter and the time range only narrow; the
     * range bounds are sent as epoch milliseconds with gte and lte, so a message stamped exactly
     * at the range's end is included.
     */
    private QueryBuilder query(String query, String filter, TimeRange range) {
        return QueryBuilders.boolQuery()
                .must(QueryBuilders.queryStringQuery(query))
                .filter(QueryBuilders.queryStringQuery(filter))
                .filter(QueryBuilders.rangeQuery("timestamp").gte(range.getFrom().getMillis()).lte(range.getTo().getMillis()).format("epoch_millis"));
    }

    private SearchResponse search(@Nullable Set<String> indices, SearchSourceBuilder source) {
        // Null means the configured index or pattern; an empty set gives an empty array, which
        // Elasticsearch treats as all indices.
        final String[] names = indices == null ? new String[]{configuration.getElasticsearchIndex()} : indices.toArray(new String[0]);
        try {
            return client.search(new SearchRequest(names, source), RequestOptions.DEFAULT);
        } catch (IOException e) {
            // Wrapped so the public methods need no throws clause; callers get an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Integration test: starts a one-node Elasticsearch in a temporary directory, points the settings
 * at its HTTP port, builds the injector with Main.injector, installs the index template and
 * bulk-indexes eleven messages before any test runs. Each test builds a condition through the
 * factory from a parameter map and checks the result's triggered flag, subquery, messages,
 * description or query. The node, the factory and the timestamps are static and shared by all
 * tests, and the node is closed after the last one.
 */
package org.britenor.alerts.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.britenor.Configuration;
import org.britenor.Main;
import org.britenor.alerts.AbstractAlertCondition;
import org.britenor.plugin.MessageSummary;
import org.britenor.plugin.Tools;
import org.britenor.plugin.alarms.AlertCondition;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.britenor.plugin.streams.Stream;
import org.britenor.shared.journal.Journal;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.http.HttpServerTransport;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the condition as the start builds it, against an Elasticsearch node in this JVM. In range,
 * stream s1 holds groups a (3 messages), b (1) and c (2), and stream s2 groups d (2) and f (1).
 */
class FieldGroupedValueAlertConditionTest {
    /**
     * One timestamp for the indexed messages and the range, so each minutes-ago value lands at a
     * fixed place: RANGE covers the last 60 minutes, leaving e1 and e2, at 90 minutes, outside it.
     */
    private static final DateTime NOW = Tools.nowUTC();
    private static final TimeRange RANGE = new TimeRange(NOW.minusMinutes(60), NOW);
    /**
     * JUnit fills this static directory before the BeforeAll method, which uses it as the node's
     * base path.
     */
    @TempDir
    static Path dir;
    private static final ElasticsearchClusterRunner RUNNER = new ElasticsearchClusterRunner();
    private static FieldGroupedValueAlertCondition.Factory factory;

    @BeforeAll
    static void startNodeAndIndex() throws Exception {
        RUNNER.build(ElasticsearchClusterRunner.newConfigs().basePath(dir.toString()).numOfNode(1).clusterName("backend-test"));
        // Yellow is enough: a single node holds the primary shards but has no second node for
        // replicas.
        RUNNER.ensureYellow();
        final Properties settings = new Properties();
        // The port is read from the running node's HTTP transport, since the runner chooses it.
        settings.setProperty("elasticsearch_hosts", "http://localhost:" + RUNNER.node().injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort());
        settings.setProperty("elasticsearch_index", "messages");
        final Injector injector = Main.injector(new Configuration(settings));
        factory = injector.getInstance(FieldGroupedValueAlertCondition.Factory.class);
        final RestClient client = injector.getInstance(RestHighLevelClient.class).getLowLevelClient();
        // The template goes in before the bulk request, so the messages index that request creates
        // picks it up.
        final Request template = new Request("PUT", "/_template/messages");
        template.setJsonEntity(new String(Main.class.getResourceAsStream("/messages-template.json").readAllBytes(), StandardCharsets.UTF_8));
        client.performRequest(template);
        final StringBuilder bulk = new StringBuilder();
        // id, stream, group, took, user, minutes ago; e is out of range
        for (Object[] m : new Object[][]{{"a1", "s1", "a", 10, "u1", 10}, {"a2", "s1", "a", 20, "u2", 5}, {"a3", "s1", "a", 30, "u3", 20},
                {"b1", "s1", "b", 50, "u1", 10}, {"c1", "s1", "c", 5, "u1", 1}, {"c2", "s1", "c", 5, "u1", 30}, {"e1", "s1", "e", 1, "u1", 90},
                {"e2", "s1", "e", 1, "u1", 90}, {"d1", "s2", "d", 1, "u1", 1}, {"d2", "s2", "d", 1, "u1", 2}, {"f1", "s2", "f", 1, "u1", 5}}) {
            // Each message is an action line plus a source line, with the timestamp written as NOW
            // minus the given minutes.
            bulk.append(String.format("{\"index\":{\"_index\":\"messages\",\"_id\":\"%s\"}}%n{\"streams\":[\"%s\"],\"source\":\"%s\",\"took\":%d,\"user\":\"%s\",\"timestamp\":\"%s\"}%n",
                    m[0], m[1], m[2], m[3], m[4], NOW.minusMinutes((Integer) m[5])));
        }
        // refresh=true makes the messages searchable as soon as the request returns, before the
        // first test.
        final Request index = new Request("POST", "/_bulk?refresh=true");
        index.setJsonEntity(bulk.toString());
        client.performRequest(index);
    }

    @AfterAll
    static void stopNode() throws Exception {
        RUNNER.close();
    }

    /**
     * Every condition gets the same id, creator and times; only the stream and the parameters
     * vary.
     */
    private static FieldGroupedValueAlertCondition condition(String stream, Map<String, Object> parameters) {
        return factory.create(new Stream(stream), "c1", NOW, "admin", parameters, "title", NOW, new Journal());
    }

    private static String subquery(String stream, Map<String, Object> parameters) {
        return condition(stream, parameters).runCheck(RANGE).getSubquery();
    }

    /**
     * Counts in s1 are a 3, b 1, c 2, so with threshold 2 and the default more-or-equal, a and c
     * pass; with no backlog no messages are attached.
     */
    @Test
    void countTriggersWithTheGroupsAtOrOverTheThreshold() {
        final FieldGroupedValueAlertCondition condition = condition("s1", Map.of("field", "source", "number_of_matches", 2));
        final AlertCondition.CheckResult result = condition.runCheck(RANGE);
        assertTrue(result.isTriggered());
        assertEquals("source:(\"a\",\"c\")", result.getSubquery());
        assertEquals(condition.getDescription(), result.getResultDescription());
        assertTrue(result.getMatchingMessages().isEmpty());
        assertEquals("(_exists_:source) AND (source:(\"a\",\"c\"))", condition.getElasticQuery(result));
    }

    @Test
    void lessAndMaxMatchTheirGroups() {
        // Under 2 only b (1) is left; for the maximum took per group, a has 30, b 50 and c 5, so
        // only b reaches 40.
        assertEquals("source:(\"b\")", subquery("s1", Map.of("field", "source", "number_of_matches", 2, "match_more_or_equal", "false")));
        assertEquals("source:(\"b\")", subquery("s1", Map.of("field", "source", "terms_field", "took", "terms_order", "MAX", "number_of_matches", 40)));
    }

    @Test
    void backlogAttachesTheMatchingGroupsNewestMessages() {
        // Of a and c's messages, c1 is 1 minute old and a2 5 minutes, ahead of a1 at 10, a3 at 20
        // and c2 at 30, so a backlog of 2 gives c1 then a2.
        final List<MessageSummary> messages = condition("s1", Map.of("field", "source", "number_of_matches", 2, "backlog", 2)).runCheck(RANGE).getMatchingMessages();
        assertEquals(List.of("c1", "a2"), messages.stream().map(m -> m.getMessage().getId()).collect(Collectors.toList()));
        assertEquals("messages", messages.get(0).getIndex());
    }

    @Test
    void noPassingGroupOrNoRangeDoesNotTrigger() {
        // No group reaches 4, as a's 3 is the largest, and a null range does not trigger either.
        assertFalse(condition("s1", Map.of("field", "source", "number_of_matches", 4)).runCheck(RANGE).isTriggered());
        assertFalse(condition("s1", Map.of("field", "source")).runCheck(null).isTriggered());
    }

    @Test
    void cardinalityComparesTheGroupsFoundOrTheAggregateFieldsCardinality() {
        // s2 has two groups, d and f, so a threshold of 2 matches both and 3 none; in s1 only
        // group a has two or more distinct users (u1, u2, u3), while b and c have only u1.
        assertEquals("source:(\"d\",\"f\")", subquery("s2", Map.of("field", "source", "terms_order", "TERM", "number_of_matches", 2)));
        assertNull(subquery("s2", Map.of("field", "source", "terms_order", "TERM", "number_of_matches", 3)));
        assertEquals("source:(\"a\")", subquery("s1", Map.of("field", "source", "terms_field", "user", "terms_order", "TERM", "number_of_matches", 2)));
    }

    @Test
    void defaultsAndAQueryOtherThanStar() {
        // A parameter map with only the group-by field shows the defaults: query *, COUNT, more or
        // equal, threshold 1, grace 0 and no repeats.
        assertEquals("query: *, group-by: source, aggregate-field: null, aggregate-type: COUNT, threshold_type: More or Equal, "
                + "threshold: 1, grace: 0, repeat notifications: false", condition("s1", Map.of("field", "source")).getDescription());
        // A query other than * is put in front, and the negative result adds no subquery part.
        assertEquals("(level:3) AND (_exists_:source)",
                condition("s1", Map.of("field", "source", "query", "level:3")).getElasticQuery(new AbstractAlertCondition.NegativeCheckResult()));
    }

    @Test
    void startWithoutArgumentsPrintsTheConditionsFields() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The real System.out is restored in finally, so later output is not lost even if main
        // throws.
        final PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // No arguments take the help branch, which needs no Elasticsearch connection.
            Main.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Group By Field Value Alert Condition"));
        // The dropdown field prints its allowed keys after its default.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("repeat_notifications (Repeat notifications, OPTIONAL): default false, one of"));
    }
}

/*
 * Raises a stream alert when groups of messages, bucketed by the values of one field, meet a
 * numeric threshold. The constructor reads the query, group field, aggregate field, aggregate type
 * and threshold from the parameter map. runCheck runs a terms-stats search over the given time
 * range, limited to the stream, and tests each group's count or aggregate with checkValue. It
 * collects the keys of the matching groups into a quoted subquery, which is stored in the positive
 * CheckResult and, when a backlog is set, used to fetch the newest matching messages.
 * getElasticQuery later rebuilds a search string from the configured query, the group field and
 * that subquery.
 */
package org.britenor.alerts.types;

import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.Strings;
import org.britenor.Configuration;
import org.britenor.alerts.AbstractAlertCondition;
import org.britenor.indexer.results.ResultMessage;
import org.britenor.indexer.results.SearchResult;
import org.britenor.indexer.results.TermsStatsResult;
import org.britenor.indexer.searches.Searches;
import org.britenor.indexer.searches.Sorting;
import org.britenor.plugin.MessageSummary;
import org.britenor.plugin.Tools;
import org.britenor.plugin.alarms.AlertCondition;
import org.britenor.plugin.cluster.ClusterConfigService;
import org.britenor.plugin.configuration.ConfigurationRequest;
import org.britenor.plugin.configuration.fields.ConfigurationField;
import org.britenor.plugin.configuration.fields.DropdownField;
import org.britenor.plugin.configuration.fields.NumberField;
import org.britenor.plugin.configuration.fields.TextField;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.britenor.plugin.streams.Stream;
import org.britenor.shared.journal.Journal;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldGroupedValueAlertCondition extends AbstractAlertCondition {
    private static final Logger LOG = LoggerFactory.getLogger(FieldGroupedValueAlertCondition.class);
    private final String query;
    private final String field;
    /**
     * Value each group is compared against, read from number_of_matches with a default of 1.
     */
    private final Integer threshold;
    /**
     * True means a group matches when its value is at least threshold; false means it matches when
     * its value is strictly below.
     */
    private final boolean threshold_type;
    private final Searches searches;
    /**
     * Cap of 100 on the groups requested when no backlog is configured.
     */
    private final int limit;
    private final ClusterConfigService clusterConfigService;
    private final Searches.TermsStatsOrder termsOrder;
    private final String termsField;
    private boolean includeStats;
    /**
     * Type identifier handed to the superclass.
     */
    public static final String Type = "group_by_field_value";

    enum CheckType {
        TERMS("terms count");

        private final String description;

        CheckType(final String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum ThresholdType {
        LESS, MORE_OR_EQUAL,
    }

    public interface Factory extends AlertCondition.Factory {
        @Override
        FieldGroupedValueAlertCondition create(Stream stream,
                                               @Assisted("id") String id,
                                               DateTime createdAt,
                                               @Assisted("userid") String creatorUserId,
                                               Map<String, Object> parameters,
                                               @Assisted("title") @Nullable String title,
                                               @Assisted("lastProcessTime") DateTime lastProcessTime,
                                               @Assisted Journal journal);

        @Override
        FieldGroupedValueAlertCondition.Config config();

        @Override
        FieldGroupedValueAlertCondition.Descriptor descriptor();
    }

    @AssistedInject
    public FieldGroupedValueAlertCondition(Searches searches,
                                           Configuration configuration,
                                           ClusterConfigService clusterConfigService,
                                           @Assisted Stream stream,
                                           @Nullable @Assisted("id") String id,
                                           @Assisted DateTime createdAt,
                                           @Assisted("userid") String creatorUserId,
                                           @Assisted Map<String, Object> parameters,
                                           @Assisted("title") @Nullable String title,
                                           @Assisted("lastProcessTime") DateTime lastProcessTime,
                                           @Assisted Journal journal) {

        super(configuration, stream, id, Type, createdAt, creatorUserId, parameters, title, lastProcessTime, journal);

        // An absent query falls back to "*", which matches every message.
        this.query = (String) (parameters.get("query") == null ? "*" : parameters.get("query"));
        this.field = (String) parameters.get("field");
        this.threshold = Tools.getNumber(parameters.get("number_of_matches"), 1).intValue();
        // Absent means more-or-equal. Otherwise the stored string goes through Boolean.valueOf, so
        // only "true" in any letter case gives true and every other string gives less-than; "true"
        // and "false" are the dropdown keys built in Config.
        this.threshold_type = (parameters.get("match_more_or_equal") == null ? true : Boolean.valueOf((String) parameters.get("match_more_or_equal")));
        // An absent aggregate type defaults to COUNT; a name that matches no constant makes
        // valueOf throw IllegalArgumentException, and construction fails.
        this.termsOrder = Searches.TermsStatsOrder.valueOf((String) (parameters.get("terms_order") == null ? Searches.TermsStatsOrder.COUNT.toString() : parameters.get("terms_order")));
        this.termsField = (String) parameters.get("terms_field");
        // Statistics are requested only for aggregate types that need them; COUNT and TERM turn
        // them off.
        this.includeStats = true;
        if (termsOrder == Searches.TermsStatsOrder.COUNT || termsOrder == Searches.TermsStatsOrder.TERM) {
            this.includeStats = false;
        }
        this.searches = searches;
        this.limit = 100;
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public String getDescription() {
        // Also reports grace and repeatNotifications from the base class, and shows threshold_type
        // as "More or Equal" or "Less Than".
        return "query: " + query + ", "
                + "group-by: " + field + ", "
                + "aggregate-field: " + termsField + ", "
                + "aggregate-type: " + termsOrder.toString() + ", "
                + "threshold_type: " + (threshold_type ? "More or Equal" : "Less Than") + ", "
                + "threshold: " + threshold + ", "
                + "grace: " + grace + ", "
                + "repeat notifications: " + repeatNotifications;
    }

    @Override
    public CheckResult runCheck(TimeRange range) {
        // A positive backlog replaces the default limit for both searches. For example, a backlog
        // of 5 gives at most 5 groups and 5 message summaries, while a null or zero backlog keeps
        // 100 groups and returns no summaries.
        Integer backlogSize = getBacklog();

        boolean backlogEnabled = false;
        int searchLimit = this.limit;
        if (backlogSize != null && backlogSize > 0) {
            backlogEnabled = true;
            searchLimit = backlogSize;
        }

        List<MessageSummary> summaries = Lists.newArrayListWithCapacity(searchLimit);
        // Confines both the terms search and the message search to this stream.
        final String filter = "streams:" + stream.getId();

        // A null range skips every search and ends in the negative result.
        if (null != range) {
            LOG.debug(id + " (" + title + ") - Running Alert Check");
            // Returns one row per value of field, at most searchLimit rows, ordered by termsOrder,
            // with aggregates taken over termsField.
            TermsStatsResult result = searches.termsStats(field, termsField, includeStats, termsOrder, searchLimit, query, filter, null, range);
            List<Map<String, Object>> resultRows = result.getResults();

            List<String> termMatchValues = new ArrayList<String>();
            if (resultRows.size() > 0)
            {
                for (Map<String, Object> row : resultRows) {
                    LOG.debug(id + " (" + title + ") - Checking Alert Result from Elasticsearch\n" + row.toString());
                    // The group value that goes into the subquery when the group matches.
                    String key_field = (String) row.get("key_field");
                    boolean termMatches = false;
                    switch (termsOrder) {
                        case COUNT:
                            // The count must arrive as a boxed Long. It is unboxed and then
                            // widened, so one double comparison serves every aggregate type.
                            termMatches = this.checkValue(threshold_type, threshold, (double)(long) row.get("count"));
                            break;
                        case MIN:
                            // Min, max, mean and total are cast straight to Double, so the rows
                            // must hold them as boxed doubles.
                            termMatches = this.checkValue(threshold_type, threshold, (double) row.get("min"));
                            break;
                        case MAX:
                            termMatches = this.checkValue(threshold_type, threshold, (double) row.get("max"));
                            break;
                        case MEAN:
                            termMatches = this.checkValue(threshold_type, threshold, (double) row.get("mean"));
                            break;
                        case TOTAL:
                            termMatches = this.checkValue(threshold_type, threshold, (double) row.get("total"));
                            break;
                        case TERM:
                            LOG.info("{} ({}) - Checking TERM threshold {} against {}", id, title, threshold, ((Long) row.get("cardinality")).doubleValue());
                            // With no aggregate field, the value compared is the cardinality of the
                            // grouped field itself: the number of groups found.
                            if (Strings.isNullOrEmpty(termsField))
                                termMatches = this.checkValue(threshold_type, threshold, resultRows.size());
                            else
                                termMatches = this.checkValue(threshold_type, threshold, ((Long) row.get("cardinality")).doubleValue());
                            break;
                    }

                    if (termMatches) {
                        termMatchValues.add(key_field);
                        LOG.debug("{} ({}) - Field {} / {}: {} matches threshold ({}) - {}", id, title, field, key_field, termsField, termsOrder.toString(), threshold);
                    }
                }

                if (termMatchValues.size() > 0) {
                    // For example, field host with matching groups a and b yields host:("a","b"),
                    // an OR over the quoted values.
                    String subquery = field + ":(\"" + StringUtils.join(termMatchValues, "\",\"") + "\")";
                    if (backlogEnabled) {
                        // The stored query is wrapped in parentheses before the AND, so an OR
                        // inside it stays inside it; results come newest first.
                        SearchResult searchResult = searches.search("(" + query + ") AND (" + subquery + ")", filter, null, range, searchLimit, 0, new Sorting("timestamp", Sorting.Direction.DESC));
                        for (ResultMessage resultMessage : searchResult.getResults()) {
                            // Keeps the summary list at searchLimit, even if the search returned
                            // more messages.
                            if (summaries.size() < searchLimit) {
                                summaries.add(new MessageSummary(resultMessage.getIndex(), resultMessage.getMessage()));
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Without a backlog the result carries no messages, only the subquery.
                        summaries = Collections.emptyList();
                    }

                    LOG.info("Alert check <{}> found [{}] terms.", id, termMatchValues.size());

                    // The subquery is kept in the result so getElasticQuery can rebuild the same
                    // group filter.
                    return new CheckResult(true, this, getDescription(), subquery, Tools.nowUTC(), range, summaries);
                }
            }
        }

        // Reached when the range is null, the search finds no groups, or no group passes the
        // threshold.
        return new NegativeCheckResult();
    }

    /**
     * With threshold 10, a value of 10 matches when more_or_equal is true and fails when it is
     * false; a value of 9.5 does the opposite.
     */
    private boolean checkValue(boolean more_or_equal, Integer threshold, double value) {
        if (more_or_equal && value >= threshold)
            return true;
        else if (!more_or_equal && value < threshold)
            return true;
        else
            return false;
    }

    public static class Descriptor extends AlertCondition.Descriptor {
        public Descriptor() {
            super("Group By Field Value Alert Condition",
                    "https://vendor.example",
                    "This condition is triggered when a \"Group By Field\" count/aggregation has been satisfied."
            );
        }
    }

    public static class Config implements AlertCondition.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The keys "true" and "false" are the strings the constructor parses with
            // Boolean.valueOf.
            final Map<String, String> values = new HashMap<>();
            values.put("true", "More or equal");
            values.put("false", "Less");

            final Map<String, String> aggregateTypes = new HashMap<>();
            // The keys are the stored terms_order values that the constructor later passes to
            // TermsStatsOrder.valueOf; the labels are only display text.
            aggregateTypes.put(Searches.TermsStatsOrder.COUNT.toString(), "Count");
            aggregateTypes.put(Searches.TermsStatsOrder.MIN.toString(), "Min");
            aggregateTypes.put(Searches.TermsStatsOrder.MAX.toString(), "Max");
            aggregateTypes.put(Searches.TermsStatsOrder.MEAN.toString(), "Mean");
            aggregateTypes.put(Searches.TermsStatsOrder.TOTAL.toString(), "Sum");
            aggregateTypes.put(Searches.TermsStatsOrder.TERM.toString(), "Cardinality");

            ConfigurationRequest configurationRequest = ConfigurationRequest.createWithFields(
                    new TextField("query", "Query", "*", "The search query to run", ConfigurationField.Optional.NOT_OPTIONAL),
                    new TextField("field", "Field", "", "The field name which the query data will organised/grouped by", ConfigurationField.Optional.NOT_OPTIONAL),
                    new TextField("terms_field", "Aggregate Field", "", "The secondary field within a grouping to which the field aggregation type and the alert threshold apply", ConfigurationField.Optional.OPTIONAL),
                    new DropdownField("terms_order", "Aggragate Type", Searches.TermsStatsOrder.COUNT.toString(), aggregateTypes, ConfigurationField.Optional.OPTIONAL),
                    new DropdownField("match_more_or_equal", "Match more or equal", "true", values, ConfigurationField.Optional.NOT_OPTIONAL),
                    new NumberField("number_of_matches", "Threshold", 1, "Alert threshold for the condition type (numerical value)", ConfigurationField.Optional.NOT_OPTIONAL)
            );
            // Appends the base condition's common fields after this condition's own fields.
            configurationRequest.addFields(AbstractAlertCondition.getDefaultConfigurationFields());
            return configurationRequest;
        }
    }

    @Override
    public String getElasticQuery(AlertCondition.CheckResult result) {
        StringBuilder elasticQuery = new StringBuilder();
        // A null or "*" query adds nothing, because it would not narrow the result.
        if (query != null && !query.equals("*")) {
            elasticQuery.append("(" + query + ")" + " AND ");
        }
        // Every returned message must carry the group field.
        elasticQuery.append("(_exists_:" + field + ")");

        // For example, query level:3, field host and subquery host:("a") give (level:3) AND
        // (_exists_:host) AND (host:("a")).
        if(result.getSubquery() != null) {
            elasticQuery.append(" AND (" + result.getSubquery() + ")");
        }

        return elasticQuery.toString();
    }
}

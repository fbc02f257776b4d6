/*
 * Base of the alert condition types and of the results a check returns. The constructor reads the
 * shared parameters from the raw parameter map, and getDefaultConfigurationFields describes the
 * same three names so a subtype can add them to its own request. CheckResult carries a check's
 * outcome, and NegativeCheckResult is the fixed result for "not triggered".
 */
package org.britenor.alerts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.britenor.Configuration;
import org.britenor.plugin.MessageSummary;
import org.britenor.plugin.Tools;
import org.britenor.plugin.alarms.AlertCondition;
import org.britenor.plugin.configuration.fields.ConfigurationField;
import org.britenor.plugin.configuration.fields.DropdownField;
import org.britenor.plugin.configuration.fields.NumberField;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.britenor.plugin.streams.Stream;
import org.britenor.shared.journal.Journal;
import org.joda.time.DateTime;

/**
 * Base of the alert condition types: it reads the parameters every condition shares. grace is in
 * minutes (default 0), repeat_notifications is the string "true" or "false" (default false), and
 * backlog is the number of messages to attach (null when missing).
 */
public abstract class AbstractAlertCondition implements AlertCondition {
    /**
     * The stream, id and title are kept as given for subtypes to read.
     */
    protected final Stream stream;
    protected final String id;
    protected final String title;
    protected final int grace;
    protected final boolean repeatNotifications;
    /**
     * Kept as a Number so a missing backlog stays null instead of becoming 0.
     */
    private final Number backlog;

    protected AbstractAlertCondition(Configuration configuration, Stream stream, String id, String type, DateTime createdAt,
                                     String creatorUserId, Map<String, Object> parameters, String title,
                                     DateTime lastProcessTime, Journal journal) {
        this.stream = stream;
        this.id = id;
        this.title = title;
        // A numeric string works as well as a number, e.g. "5" gives 5; a fractional value is
        // truncated, e.g. 2.7 gives 2, and anything else gives 0.
        this.grace = Tools.getNumber(parameters.get("grace"), 0).intValue();
        // Only a String or null fits this cast; null, or any string other than "true" in any case,
        // gives false, e.g. "TRUE" gives true and "yes" gives false.
        this.repeatNotifications = Boolean.parseBoolean((String) parameters.get("repeat_notifications"));
        // Parsed like grace but with a null default, so "3" gives 3.0 and a non-numeric value
        // gives null.
        this.backlog = Tools.getNumber(parameters.get("backlog"), null);
    }

    @Nullable
    public Integer getBacklog() {
        // Truncates like grace, e.g. a stored 2.9 returns 2.
        return backlog == null ? null : backlog.intValue();
    }

    /**
     * The names match the keys the constructor reads: grace, backlog and repeat_notifications, in
     * that order.
     */
    public static List<ConfigurationField> getDefaultConfigurationFields() {
        return ImmutableList.of(
                new NumberField("grace", "Grace Period", 0, "Minutes to wait after the condition triggered before it alerts again", ConfigurationField.Optional.OPTIONAL),
                new NumberField("backlog", "Message Backlog", 0, "How many matching messages a triggered check attaches", ConfigurationField.Optional.OPTIONAL),
                new DropdownField("repeat_notifications", "Repeat notifications", "false", ImmutableMap.of("true", "Repeat", "false", "Once"), ConfigurationField.Optional.OPTIONAL)
        );
    }

    public static class CheckResult implements AlertCondition.CheckResult {
        private final boolean triggered;
        private final String resultDescription;
        private final String subquery;
        private final List<MessageSummary> matchingMessages;

        public CheckResult(boolean isTriggered, AlertCondition triggeredCondition, String resultDescription, @Nullable String subquery,
                           DateTime triggeredAt, TimeRange range, List<MessageSummary> summaries) {
            this.triggered = isTriggered;
            this.resultDescription = resultDescription;
            this.subquery = subquery;
            // The list is kept as passed, so getMatchingMessages returns the caller's own list.
            this.matchingMessages = summaries;
        }

        @Override
        public boolean isTriggered() {
            return triggered;
        }

        @Override
        public String getResultDescription() {
            return resultDescription;
        }

        @Override
        public String getSubquery() {
            return subquery;
        }

        @Override
        public List<MessageSummary> getMatchingMessages() {
            return matchingMessages;
        }
    }

    /**
     * Not triggered, with no subquery and no messages.
     */
    public static class NegativeCheckResult extends CheckResult {
        public NegativeCheckResult() {
            // The empty list is immutable, and the description and subquery are null, so a query
            // built from this result has no subquery part.
            super(false, null, null, null, null, null, Collections.emptyList());
        }
    }
}

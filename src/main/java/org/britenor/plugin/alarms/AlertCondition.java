package org.britenor.plugin.alarms;

import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.britenor.plugin.MessageSummary;
import org.britenor.plugin.configuration.ConfigurationRequest;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.britenor.plugin.streams.Stream;
import org.britenor.shared.journal.Journal;
import org.joda.time.DateTime;

/**
 * A condition checked over a stream's messages in a time range.
 */
public interface AlertCondition {
    String getDescription();

    CheckResult runCheck(TimeRange range);

    /**
     * The Elasticsearch query that finds the messages behind the given result.
     */
    String getElasticQuery(CheckResult result);

    /**
     * Created by Guice's FactoryModuleBuilder: create() builds a condition, config() and
     * descriptor() describe its type.
     */
    interface Factory {
        AlertCondition create(Stream stream,
                              @Assisted("id") String id,
                              DateTime createdAt,
                              @Assisted("userid") String creatorUserId,
                              Map<String, Object> parameters,
                              @Assisted("title") @Nullable String title,
                              @Assisted("lastProcessTime") DateTime lastProcessTime,
                              @Assisted Journal journal);

        Config config();

        Descriptor descriptor();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }

    class Descriptor {
        private final String name;
        private final String linkToDocs;
        private final String description;

        public Descriptor(String name, String linkToDocs, String description) {
            this.name = name;
            this.linkToDocs = linkToDocs;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getLinkToDocs() {
            return linkToDocs;
        }

        public String getDescription() {
            return description;
        }
    }

    interface CheckResult {
        boolean isTriggered();

        String getResultDescription();

        /**
         * The query that narrows the condition's messages to those that triggered it, or null.
         */
        String getSubquery();

        List<MessageSummary> getMatchingMessages();
    }
}

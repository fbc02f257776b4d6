/*
 * Runs one alert check from the command line, or prints help. With exactly two arguments it loads
 * the properties file, builds the injector, turns the JSON condition file into a condition through
 * the assisted factory, checks it over the minutes before now and prints the result, the query and
 * each matching message. Any other argument count prints the condition type and its fields from an
 * injector over empty settings. The injector method is shared with the tests, so both build
 * conditions from the same bindings.
 */
package org.britenor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.britenor.alerts.types.FieldGroupedValueAlertCondition;
import org.britenor.plugin.MessageSummary;
import org.britenor.plugin.Tools;
import org.britenor.plugin.alarms.AlertCondition;
import org.britenor.plugin.configuration.fields.ConfigurationField;
import org.britenor.plugin.configuration.fields.DropdownField;
import org.britenor.plugin.indexer.searches.timeranges.TimeRange;
import org.britenor.plugin.streams.Stream;
import org.britenor.shared.journal.Journal;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.joda.time.DateTime;

/**
 * Runs one alert check: reads the settings and a condition file, checks the condition over its
 * last range_minutes minutes and prints the result. With no arguments it prints what a condition
 * takes.
 */
public final class Main {
    /**
     * Only static members, so no instance is ever needed.
     */
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        final Properties settings = new Properties();
        // No hosts are needed in this branch because it never asks the injector for the client, so
        // the provider that reads elasticsearch_hosts never runs.
        if (args.length != 2) {
            final FieldGroupedValueAlertCondition.Factory factory = injector(new Configuration(settings)).getInstance(FieldGroupedValueAlertCondition.Factory.class);
            System.out.println("Usage: Main backend.properties condition.json");
            System.out.println("Condition type: " + factory.descriptor().getName() + ". " + factory.descriptor().getDescription());
            for (ConfigurationField field : factory.config().getRequestedConfiguration().getFields()) {
                // Dropdown fields also list their keys, e.g. repeat_notifications adds ", one of
                // [true, false]".
                final String values = field instanceof DropdownField ? ", one of " + ((DropdownField) field).getValues().keySet() : "";
                // The Optional value prints as OPTIONAL or NOT_OPTIONAL, and a null description
                // prints as nothing, which DropdownField always has.
                System.out.printf("  %s (%s, %s): default %s%s. %s%n", field.getName(), field.getHumanName(), field.getOptional(),
                        field.getDefaultValue(), values, field.getDescription() == null ? "" : field.getDescription());
            }
            return;
        }
        // The reader is closed before the settings are used.
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            settings.load(reader);
        }
        // Built after load, so the Configuration sees the filled properties.
        final Injector injector = injector(new Configuration(settings));
        final ObjectMapper mapper = new ObjectMapper();
        // path() gives a missing node instead of null, so a missing id or title becomes null
        // through asText(null), a missing stream_id or creator_user_id becomes "", and a missing
        // range_minutes reads as 0.
        final JsonNode json = mapper.readTree(new File(args[1]));
        // One timestamp serves as the creation time, the last process time and the range end, so
        // they all agree.
        final DateTime now = Tools.nowUTC();
        final AlertCondition condition = injector.getInstance(FieldGroupedValueAlertCondition.Factory.class).create(
                new Stream(json.path("stream_id").asText()), json.path("id").asText(null), now, json.path("creator_user_id").asText(),
                mapper.convertValue(json.path("parameters"), new TypeReference<Map<String, Object>>() { }),
                json.path("title").asText(null), now, new Journal());
        // Asking for the client here creates the injector's singleton, and the try block closes it
        // once the output is printed.
        try (RestHighLevelClient client = injector.getInstance(RestHighLevelClient.class)) {
            // The range ends at now, e.g. range_minutes 15 checks the last quarter hour; 0 gives a
            // range from now to now.
            final AlertCondition.CheckResult result = condition.runCheck(new TimeRange(now.minusMinutes(json.path("range_minutes").asInt()), now));
            System.out.println("Triggered: " + result.isTriggered());
            System.out.println("Description: " + result.getResultDescription());
            // The query is built from the result, so it includes the result's subquery when there
            // is one.
            System.out.println("Query: " + condition.getElasticQuery(result));
            for (MessageSummary summary : result.getMatchingMessages()) {
                System.out.println("Message " + summary.getIndex() + " " + summary.getMessage().getId() + " " + summary.getMessage().getFields());
            }
        }
    }

    /**
     * The injector the start and the tests build conditions with: the settings, one client on
     * elasticsearch_hosts, made when first asked for, and the condition factory.
     */
    public static Injector injector(Configuration configuration) {
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Configuration.class).toInstance(configuration);
                // Guice generates the Factory implementation: create's assisted arguments come
                // from the caller, everything else from the bindings here.
                install(new FactoryModuleBuilder().build(FieldGroupedValueAlertCondition.Factory.class));
            }

            // One client per injector; the help injector and the run injector each have their own.
            @Provides
            @Singleton
            RestHighLevelClient client() {
                return new RestHighLevelClient(RestClient.builder(Arrays.stream(configuration.getElasticsearchHosts().split(","))
                        .map(String::trim).map(HttpHost::create).toArray(HttpHost[]::new)));
            }
        });
    }
}

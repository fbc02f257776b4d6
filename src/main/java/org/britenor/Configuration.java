package org.britenor;

import java.util.Properties;

/**
 * The back end's settings, as read from its properties file.
 */
public class Configuration {
    private final Properties properties;

    public Configuration(Properties properties) {
        this.properties = properties;
    }

    /**
     * The HTTP addresses of Elasticsearch, separated by commas, e.g. http://localhost:9201.
     */
    public String getElasticsearchHosts() {
        return properties.getProperty("elasticsearch_hosts");
    }

    /**
     * The index, or index pattern, that holds the messages.
     */
    public String getElasticsearchIndex() {
        return properties.getProperty("elasticsearch_index");
    }
}

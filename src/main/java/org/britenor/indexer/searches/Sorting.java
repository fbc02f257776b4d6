/*
 * Field and direction for sorting a search's hits; Searches.search sends the direction's name to
 * Elasticsearch.
 */
package org.britenor.indexer.searches;

public class Sorting {
    public enum Direction {
        ASC, DESC
    }

    private final String field;
    private final Direction direction;

    public Sorting(String field, Direction direction) {
        this.field = field;
        this.direction = direction;
    }

    public String getField() {
        return field;
    }

    public Direction getDirection() {
        return direction;
    }
}

/*
 * Tests how an audit log entry serializes, renders and validates. The shared mapper and the
 * builder() helper give every test the same entry. The first test checks that JSON keeps the field
 * names in the listed order and reads back to an equal entry. The second checks that the view
 * fills the message template, and the third checks the two ways build rejects input.
 */
package org.britenor.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditLogEntryTest {
    /**
     * ISO date strings replace numeric timestamps, and Jackson keeps the parsed time zone instead
     * of shifting it to the context zone.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

    private static AuditLogEntry.Builder builder() {
        // Sets everything except attributes; the template's reason placeholder is filled only by
        // an attribute.
        return AuditLogEntry.builderWithCurrentTime().successStatus(SuccessStatus.SUCCESS).actor("admin").namespace("streams")
                .object("s1").action("delete").messageTemplate("${actor} did ${action} on ${object} at ${nodeId} (${reason})").nodeId("node-1");
    }

    @Test
    void jsonRoundTripGivesAnEqualEntryWithItsNamesInOrder() throws Exception {
        final AuditLogEntry entry = builder().addAttributes(Map.of("reason", "cleanup")).build();
        final String json = MAPPER.writeValueAsString(entry);
        assertEquals(List.of("action", "actor", "attributes", "id", "message", "message_template", "namespace", "node_id", "object",
                "success_status", "timestamp"), ImmutableList.copyOf(MAPPER.readTree(json).fieldNames()));
        assertEquals(entry, MAPPER.readValue(json, AuditLogEntry.class));
    }

    @Test
    void viewRendersTheMessageWithAttributesWinningAndFormatsTheActor() {
        // The object attribute, s2, overrides the builder's object, s1, so the message reads "on
        // s2".
        final JsonNode view = MAPPER.valueToTree(new AuditLogEntryView(builder().addAttributes(Map.of("reason", "cleanup", "object", "s2")).build()));
        assertEquals("admin did delete on s2 at node-1 (cleanup)", view.get("message").asText());
        assertEquals("admin", view.get("actor_formatted").asText());
    }

    @Test
    void buildFailsOnAMissingPropertyOrARepeatedAttributeKey() {
        // Plain builder() with only an actor leaves the required properties unset.
        assertThrows(IllegalStateException.class, () -> AuditLogEntry.builder().actor("admin").build());
        // Each map is valid alone; it is the second "reason" key across the two calls that fails.
        assertThrows(IllegalArgumentException.class, () -> builder().addAttributes(Map.of("reason", "a")).addAttributes(Map.of("reason", "b")).build());
    }
}

/*
 * Wraps an AuditLogEntry for output and passes every property through to the wrapped entry, except
 * message, which it renders from messageTemplate with the JMTE template engine. The template model
 * holds the actor, namespace, object, action and node id, followed by the entry's attributes.
 * actorFormatted adds a display form of the actor as an extra JSON property. The wrapped entry
 * must not be null, because every accessor dereferences it.
 */
package org.britenor.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.floreysoft.jmte.Engine;
import com.google.common.collect.ImmutableMap;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AuditLogEntryView extends AuditLogEntry {
    public AuditLogEntryView(AuditLogEntry entry) {
        this.entry = entry;
    }

    @JsonProperty("message")
    @Override
    public String message() {
        // In the template the node key is nodeId in camelCase, while the JSON uses node_id.
        final Map<String, Object> model = new HashMap<>();
        model.put("actor", this.entry.actor());
        model.put("namespace", this.entry.namespace());
        model.put("object", this.entry.object());
        model.put("action", this.entry.action());
        model.put("nodeId", this.entry.nodeId());

        // Attributes may override the entries already added
        model.putAll(this.entry.attributes());

        // A single static engine instance renders the messages for all views.
        return TEMPLATE_ENGINE.transform(this.messageTemplate(), model);
    }
	
	/**
	 * An actor that contains the node URN prefix is shown as "<node>". Otherwise every occurrence
	 * of the user URN prefix is removed, and an actor without that prefix comes back unchanged.
	 */
	@JsonProperty("actor_formatted")
	public String actorFormatted() {
		if (this.entry.actor().contains("urn:graylog:node"))
			return "<node>";
		else return this.entry.actor().replace("urn:graylog:user:", "");
	}

    @Nullable
    @Override
    public String id() {
        return this.entry.id();
    }

    @Override
    public ZonedDateTime timestamp() {
        return this.entry.timestamp();
    }

    @Override
    public SuccessStatus successStatus() {
        return this.entry.successStatus();
    }

    @Override
    public String actor() {
        return this.entry.actor();
    }

    @Override
    public String namespace() {
        return this.entry.namespace();
    }

    @Override
    public String object() {
        return this.entry.object();
    }

    @Override
    public String action() {
        return this.entry.action();
    }

    @Override
    public String messageTemplate() {
        return this.entry.messageTemplate();
    }

    @Override
    public String nodeId() {
        return this.entry.nodeId();
    }

    @Override
    public ImmutableMap<String, Object> attributes() {
        return this.entry.attributes();
    }

    @Override
    public Builder toBuilder() {
        // Returns the wrapped entry's builder, so building from it gives a plain entry rather than
        // a view.
        return this.entry.toBuilder();
    }

    private static final Engine TEMPLATE_ENGINE = new Engine();
    private static final CALMURN URN = new CALMURN();
    private final AuditLogEntry entry;
}

/*
 * Immutable audit record of who did what, to which object, in which namespace and on which node,
 * with a success status, a message template and free-form attributes. AutoValue generates the
 * implementation and its Builder. Jackson reads JSON through that Builder and writes the
 * properties in alphabetical order. Entries are created with builder or builderWithCurrentTime,
 * and toBuilder copies an entry so it can be changed.
 */
package org.britenor.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Deserialization goes through the generated Builder, and the alphabetical order keeps the output
 * field order stable.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_AuditLogEntry.Builder.class)
@JsonPropertyOrder(alphabetic = true)
public abstract class AuditLogEntry {
    @JsonProperty("id")
    @Nullable
    public abstract String id();

    @JsonProperty("timestamp")
    public abstract ZonedDateTime timestamp();

    @JsonProperty("success_status")
    public abstract SuccessStatus successStatus();

    @JsonProperty("actor")
    public abstract String actor();

    @JsonProperty("namespace")
    public abstract String namespace();

    @JsonProperty("object")
    public abstract String object();

    @JsonProperty("action")
    public abstract String action();

    @JsonProperty("message")
    @Nullable
    public abstract String message();

    @JsonProperty("message_template")
    public abstract String messageTemplate();

    @JsonProperty("node_id")
    public abstract String nodeId();

    @JsonProperty("attributes")
    public abstract ImmutableMap<String, Object> attributes();

    /**
     * Presets the timestamp to the current instant in UTC; the other required fields still have to
     * be set.
     */
    public static Builder builderWithCurrentTime() {
        return builder().timestamp(ZonedDateTime.now(ZoneOffset.UTC));
    }

    public static Builder builder() {
        return new AutoValue_AuditLogEntry.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonPOJOBuilder(withPrefix = "")
    public abstract static class Builder {
        public abstract Builder id(@Nullable String id);

        public abstract Builder timestamp(ZonedDateTime timestamp);

        @JsonProperty("success_status")
        public abstract Builder successStatus(SuccessStatus successStatus);

        public abstract Builder actor(String actor);

        public abstract Builder namespace(String namespace);

        public abstract Builder object(String object);

        public abstract Builder action(String action);

        public abstract Builder message(@Nullable String message);

        @JsonProperty("message_template")
        public abstract Builder messageTemplate(String messageTemplate);

        @JsonProperty("node_id")
        public abstract Builder nodeId(String nodeId);

        @JsonProperty("attributes")
        public Builder addAttributes(Map<String, Object> attributes) {
            attributesBuilder().putAll(attributes);

            return this;
        }

        /**
         * AutoValue backs attributes() with this builder, so attributes default to an empty map
         * when none are added.
         */
        abstract ImmutableMap.Builder<String, Object> attributesBuilder();

        public abstract AuditLogEntry build();
    }
}

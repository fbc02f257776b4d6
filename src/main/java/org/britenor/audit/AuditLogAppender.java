/*
 * Contract for audit log sinks: enabled reports whether a sink is active, and write hands it one
 * entry.
 */
package org.britenor.audit;

public interface AuditLogAppender {
    boolean enabled();

    void write(AuditLogEntry entry);
}

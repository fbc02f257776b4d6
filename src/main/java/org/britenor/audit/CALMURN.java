package org.britenor.audit;

/**
 * Held by the audit log entry view; nothing is called on it yet.
 */
public class CALMURN {
}

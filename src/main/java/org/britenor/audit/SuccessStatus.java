package org.britenor.audit;

/**
 * Whether the audited action succeeded.
 */
public enum SuccessStatus {
    SUCCESS, FAILURE
}

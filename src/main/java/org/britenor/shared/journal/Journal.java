package org.britenor.shared.journal;

/**
 * The message journal. Conditions are handed it; none calls it yet.
 */
public class Journal {
}

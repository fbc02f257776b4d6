package org.britenor.indexer.results;

import org.britenor.plugin.Message;
import org.britenor.plugin.MessageSummary;

/**
 * A search hit: the message and the index it was found in.
 */
public class ResultMessage extends MessageSummary {
    public ResultMessage(String index, Message message) {
        super(index, message);
    }
}

package org.britenor.plugin.cluster;

/**
 * The cluster-wide configuration. Conditions are handed it; none calls it yet.
 */
public class ClusterConfigService {
}

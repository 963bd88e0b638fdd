/**
 * Ties every class in this package to the nexus.replication.http.enabled feature flag, which is on
 * by default.
 */
@FeatureFlag(name = "nexus.replication.http.enabled", enabledByDefault = true)
package com.telralix.nexus.replication.internal.transfer.http;

import org.sonatype.nexus.common.app.FeatureFlag;

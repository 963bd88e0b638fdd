/**
 * Feature flag, on by default, enabling this package's pull replication components.
 */
@FeatureFlag(name = "nexus.replication.http.enabled", enabledByDefault = true)
package com.telralix.nexus.replication.internal.pull;

import org.sonatype.nexus.common.app.FeatureFlag;

// Stand-in for the host: holds the configured capabilities.
package org.sonatype.nexus.capability;

import java.util.Collection;

public interface CapabilityRegistry
{
  Collection<? extends CapabilityReference> getAll();
}

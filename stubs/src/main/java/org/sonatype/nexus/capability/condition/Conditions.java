// Stand-in for the host: entry point to the condition families a capability can use.
package org.sonatype.nexus.capability.condition;

public interface Conditions
{
  CapabilityConditions capabilities();
}

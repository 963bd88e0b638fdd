// Stand-in for the host: base class of a capability's typed configuration.
package org.sonatype.nexus.capability;

public abstract class CapabilityConfigurationSupport
{
}

// Stand-in for the host: a condition a capability depends on.
package org.sonatype.nexus.capability;

public interface Condition
{
  boolean isSatisfied();
}

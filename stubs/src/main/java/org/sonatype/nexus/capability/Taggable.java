// Stand-in for the host: something that carries tags.
package org.sonatype.nexus.capability;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}

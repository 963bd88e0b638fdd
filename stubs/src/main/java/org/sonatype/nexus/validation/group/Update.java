// Stand-in for the host: validation group for update requests.
package org.sonatype.nexus.validation.group;

public interface Update
{
}

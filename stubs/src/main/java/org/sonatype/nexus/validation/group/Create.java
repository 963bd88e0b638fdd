// Stand-in for the host: validation group for create requests.
package org.sonatype.nexus.validation.group;

public interface Create
{
}

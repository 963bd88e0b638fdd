// Stand-in for the host: a response from a repository view (the plug-in only carries it around).
package org.sonatype.nexus.repository.view;

public class Response
{
}

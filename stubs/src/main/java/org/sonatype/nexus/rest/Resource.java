// Stand-in for the host: marks a JAX-RS resource that the host serves under /service/rest.
package org.sonatype.nexus.rest;

public interface Resource
{
}

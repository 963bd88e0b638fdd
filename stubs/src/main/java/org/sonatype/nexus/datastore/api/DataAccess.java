// Stand-in for the host: marker for data access (MyBatis mapper) interfaces.
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
}

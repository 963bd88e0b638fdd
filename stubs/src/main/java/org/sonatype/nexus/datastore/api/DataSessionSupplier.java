// Stand-in for the host: opens sessions on the config data store, where the DAOs are registered.
package org.sonatype.nexus.datastore.api;

import org.apache.ibatis.session.SqlSession;

public interface DataSessionSupplier
{
  SqlSession openSession();
}

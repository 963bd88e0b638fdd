// Stand-in for the host: one embedded Orient database (e.g. "config" or "component").
package org.sonatype.nexus.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

public interface DatabaseInstance
{
  /**
   * Opens a session on this database, active on the calling thread; the caller closes it.
   */
  ODatabaseDocumentTx connect();
}

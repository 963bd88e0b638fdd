// Stand-in for the host: Orient-mode storage of a repository.
package org.sonatype.nexus.repository.storage;

import java.util.function.Supplier;

public interface StorageFacet
{
  /**
   * Each get() gives a new transaction; the caller begins, commits and closes it.
   */
  Supplier<StorageTx> txSupplier();
}

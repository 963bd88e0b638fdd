// Stand-in for the host: direct access to the Orient asset documents.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.index.OCompositeKey;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.index.OIndexCursor;

import java.util.List;
import java.util.Map.Entry;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.EntityId;

public interface AssetStore
{
  OIndex<?> getIndex(String indexName);

  /**
   * The next entries of the cursor, at most {@code limit}; empty when it is exhausted.
   */
  List<Entry<OCompositeKey, EntityId>> getNextPage(OIndexCursor cursor, int limit);

  @Nullable
  Asset getById(EntityId id);
}

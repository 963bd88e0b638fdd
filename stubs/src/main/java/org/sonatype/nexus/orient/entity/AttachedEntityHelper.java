// Stand-in for the host: reads the Orient identity of an attached entity.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.id.ORID;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityMetadata;

import static com.google.common.base.Preconditions.checkState;

public final class AttachedEntityHelper
{
  private AttachedEntityHelper() {
  }

  /**
   * The record id of the document the entity is attached to; fails for a detached (new) entity.
   */
  public static ORID id(final AbstractEntity entity) {
    EntityMetadata metadata = entity.getEntityMetadata();
    checkState(metadata instanceof AttachedEntityMetadata, "Entity is not attached: %s", entity);
    return ((AttachedEntityMetadata) metadata).getDocument().getIdentity();
  }
}

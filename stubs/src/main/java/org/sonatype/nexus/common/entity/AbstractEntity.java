// Stand-in for the host: base of stored entities, holding their storage metadata (null when new).
package org.sonatype.nexus.common.entity;

public abstract class AbstractEntity
{
  private EntityMetadata entityMetadata;

  public EntityMetadata getEntityMetadata() {
    return entityMetadata;
  }

  public void setEntityMetadata(final EntityMetadata entityMetadata) {
    this.entityMetadata = entityMetadata;
  }
}

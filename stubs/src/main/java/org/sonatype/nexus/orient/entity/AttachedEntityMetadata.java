// Stand-in for the host: metadata of an entity read from or written to an Orient document.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.record.impl.ODocument;

import org.sonatype.nexus.common.entity.EntityMetadata;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ties an entity to its document; the entity's id is the document's record id.
 */
public class AttachedEntityMetadata
    implements EntityMetadata
{
  private final ODocument document;

  public AttachedEntityMetadata(final ODocument document) {
    this.document = checkNotNull(document);
  }

  public ODocument getDocument() {
    return document;
  }
}

// Stand-in for the host: the Orient document that groups one repository's assets.
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.AbstractEntity;

public class Bucket
    extends AbstractEntity
{
}

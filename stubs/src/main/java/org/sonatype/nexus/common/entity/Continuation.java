// Stand-in for the host: one page of results plus the token to request the next page.
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<E>
    extends Collection<E>
{
  String nextContinuationToken();
}

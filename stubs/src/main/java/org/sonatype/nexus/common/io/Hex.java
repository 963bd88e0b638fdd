// Stand-in for the host: lower-case hex encoding.
package org.sonatype.nexus.common.io;

import com.google.common.io.BaseEncoding;

public final class Hex
{
  private Hex() {
  }

  public static String encode(final byte[] bytes) {
    return BaseEncoding.base16().lowerCase().encode(bytes);
  }
}

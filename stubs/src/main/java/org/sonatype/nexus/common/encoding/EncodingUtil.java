// Stand-in for the host: UTF-8 URL encoding helpers.
package org.sonatype.nexus.common.encoding;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class EncodingUtil
{
  private EncodingUtil() {
  }

  public static String urlEncode(final String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  public static String urlDecode(final String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }
}

// Stand-in for the host: a content selector as stored (its type is "csel" or "jexl").
package org.sonatype.nexus.selector;

public class SelectorConfiguration
{
  private String type;

  public String getType() {
    return type;
  }
}

// Stand-in for the host: adds content sources to a support bundle.
package org.sonatype.nexus.supportzip;

public interface SupportBundleCustomizer
{
  void customize(SupportBundle supportBundle);
}

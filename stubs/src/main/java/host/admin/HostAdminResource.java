// Stand-in for the host: admin routes for the security contributions, the support zip and the analytics gauges.
package host.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.telralix.analytics.AnalyticsMarker;
import host.HostConfig;
import org.sonatype.nexus.common.time.UTC;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.config.MemorySecurityConfiguration;
import org.sonatype.nexus.security.config.SecurityContributor;
import org.sonatype.nexus.supportzip.SupportBundle;
import org.sonatype.nexus.supportzip.SupportBundle.ContentSource;
import org.sonatype.nexus.supportzip.SupportBundleCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
@Path("/host")
@Produces(MediaType.APPLICATION_JSON)
public class HostAdminResource
    implements Resource
{
  private static final Logger log = LoggerFactory.getLogger(HostAdminResource.class);

  private final HostConfig config;

  private final MemorySecurityConfiguration security = new MemorySecurityConfiguration();

  private final List<SupportBundleCustomizer> customizers;

  private final List<AnalyticsMarker> analytics;

  /**
   * Gathers the security contributions when the host creates its routes at start.
   */
  @Inject
  public HostAdminResource(
      final HostConfig config,
      final List<SecurityContributor> contributors,
      final List<SupportBundleCustomizer> customizers,
      final List<AnalyticsMarker> analytics)
  {
    this.config = config;
    this.customizers = customizers;
    this.analytics = analytics;
    for (SecurityContributor contributor : contributors) {
      MemorySecurityConfiguration contribution = contributor.getContribution();
      contribution.getPrivileges().forEach(security::addPrivilege);
      contribution.getRoles().forEach(security::addRole);
    }
  }

  @GET
  @Path("/security")
  public MemorySecurityConfiguration security() {
    return security;
  }

  /**
   * Writes a support zip from every customizer's content sources under the work directory.
   */
  @POST
  @Path("/supportzip")
  public Map<String, Object> supportZip() throws Exception {
    SupportBundle bundle = new SupportBundle();
    customizers.forEach(customizer -> customizer.customize(bundle));
    File zip = new File(config.getWorkDirectory(),
        "downloads/support-" + UTC.now().toString().replace(':', '-') + ".zip");
    zip.getParentFile().mkdirs();
    List<String> entries = new ArrayList<>();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (ContentSource source : bundle.getSources()) {
        try {
          source.prepare();
          try (InputStream content = source.getContent()) {
            out.putNextEntry(new ZipEntry(source.getPath()));
            content.transferTo(out);
            out.closeEntry();
            entries.add(source.getPath());
          }
        }
        finally {
          source.cleanup();
        }
      }
    }
    log.info("Support zip written to {}", zip);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("file", zip.getPath());
    result.put("entries", entries);
    return result;
  }

  /**
   * The value of every gauge method of the analytics beans, by gauge name.
   */
  @GET
  @Path("/analytics")
  public Map<String, Object> analytics() throws Exception {
    Map<String, Object> gauges = new LinkedHashMap<>();
    for (AnalyticsMarker bean : analytics) {
      for (Method method : bean.getClass().getMethods()) {
        Gauge gauge = method.getAnnotation(Gauge.class);
        CachedGauge cachedGauge = method.getAnnotation(CachedGauge.class);
        if (gauge != null || cachedGauge != null) {
          gauges.put(gauge != null ? gauge.name() : cachedGauge.name(), method.invoke(bean));
        }
      }
    }
    return gauges;
  }
}

// Stand-in for the host: host route to list the trust store and to add the certificate a server presents.
package host.services;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.ssl.ApiCertificate;
import org.sonatype.nexus.ssl.CertificateRetriever;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
@Path("/host/truststore")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TrustStoreRoute
    implements Resource
{
  private static final Logger log = LoggerFactory.getLogger(TrustStoreRoute.class);

  private final HostTrustStore trustStore;

  private final CertificateRetriever certificateRetriever;

  @Inject
  public TrustStoreRoute(final HostTrustStore trustStore, final CertificateRetriever certificateRetriever) {
    this.trustStore = checkNotNull(trustStore);
    this.certificateRetriever = checkNotNull(certificateRetriever);
  }

  /**
   * The SHA-1 fingerprints of the trusted certificates.
   */
  @GET
  public List<String> list() throws Exception {
    List<String> ids = new ArrayList<>();
    for (Certificate certificate : trustStore.getTrustedCertificates()) {
      ids.add(ApiCertificate.convert(certificate).getId());
    }
    return ids;
  }

  /**
   * Body {@code {"host": ..., "port": ...}}: trusts the first certificate the server presents; answers its id.
   */
  @POST
  public Map<String, String> add(final Map<String, Object> body) throws Exception {
    Object host = body == null ? null : body.get("host");
    Object port = body == null ? null : body.get("port");
    if (host == null || port == null) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, "host and port are required");
    }
    Certificate[] chain;
    try {
      chain = certificateRetriever.retrieveCertificates(host.toString(), Integer.parseInt(port.toString()), null);
    }
    catch (Exception e) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, "Cannot retrieve certificate: " + e);
    }
    String id = trustStore.add(chain[0]);
    log.info("Host route: trusted the certificate {} of {}:{}", id, host, port);
    return Map.of("id", id);
  }
}

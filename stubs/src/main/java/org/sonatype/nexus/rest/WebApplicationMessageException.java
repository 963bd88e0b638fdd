// Stand-in for the host: a JAX-RS exception whose response carries the given status and message.
package org.sonatype.nexus.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class WebApplicationMessageException
    extends WebApplicationException
{
  public WebApplicationMessageException(final Status status, final String message) {
    this(status, message, MediaType.TEXT_PLAIN);
  }

  public WebApplicationMessageException(final Status status, final String message, final String mediaType) {
    super(message, Response.status(status).entity(message).type(mediaType).build());
  }
}

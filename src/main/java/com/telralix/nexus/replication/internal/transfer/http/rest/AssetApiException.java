package com.telralix.nexus.replication.internal.transfer.http.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Answers a pull request with the given status and the message as body.
 */
public class AssetApiException
    extends WebApplicationException
{
  public AssetApiException(final Response.Status status, final String message) {
    // The message is used both as the exception text and as the plain-text response body, so
    // clients receive it verbatim.
    super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
  }
}

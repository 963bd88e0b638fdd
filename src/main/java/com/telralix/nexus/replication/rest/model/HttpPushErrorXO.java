/*
 * Carries the HTTP status and message for one failed push-request part, serialized by Jackson
 * under the keys "status" and "message".
 */
package com.telralix.nexus.replication.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.ws.rs.core.Response;

/**
 * Error details for a single part of an HTTP push request.
 *
 */
public class HttpPushErrorXO
{
    @JsonProperty("status")
    public Response.Status status;

    @JsonProperty("message")
    public String message;

    //empty constructor for Jackson
    public HttpPushErrorXO() {
        // These defaults stay in place for any key missing from incoming JSON, so a bare object
        // reads as OK with an empty message.
        this.status = Response.Status.OK;
        this.message = "";
    }

    public HttpPushErrorXO(Response.Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public final Response.Status getStatus() {
        return this.status;
    }

    public final int getStatusCode() {
        return this.status.getStatusCode();
    }

    public final String getMessage() {
        return this.message;
    }
}

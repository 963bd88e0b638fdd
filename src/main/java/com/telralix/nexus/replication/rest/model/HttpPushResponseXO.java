/*
 * Gathers push errors keyed by part ID along with an overall success flag that addError clears;
 * getResult returns a part's error, or empty when that part had none.
 */
package com.telralix.nexus.replication.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.Response;

/**
 * Data object for HTTP push responses.
 *
 */
public class HttpPushResponseXO
{
    /**
     * Starts true, so a response with no recorded errors reports success.
     */
    @JsonProperty("success")
    public boolean wasSuccessful = true;

	@JsonProperty("errors")
	public Map<String,HttpPushErrorXO> errorMap = new HashMap<>();

    /**
     * Marks the declared part as having failed.
     */
    @JsonIgnore
    public void addError(final String partID, final Response.Status status, final String userErrorMessage) {
        // A repeated part ID replaces its earlier error.
        this.errorMap.put(partID, new HttpPushErrorXO(status, userErrorMessage));
        this.wasSuccessful = false;
    }

    @JsonIgnore
    public Optional<HttpPushErrorXO> getResult(final String partID) {
        if (this.errorMap.containsKey(partID)) {
            return Optional.of(this.errorMap.get(partID));
        }
        else {
            return Optional.empty();
        }
    }


}

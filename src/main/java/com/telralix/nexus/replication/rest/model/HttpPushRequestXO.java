package com.telralix.nexus.replication.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Data object for HTTP push requests.
 *
 */
public class HttpPushRequestXO
{
	/**
	 * Enumeration for request type
	 */
	public enum Type
    {
		ADD,
		DELETE
    }
	
	@JsonProperty("type")
    public final Type type;

	@JsonProperty("assets")
    public final Map<String, Part> partMap;

    //empty constructor for Jackson
    public HttpPushRequestXO() {
    	// Deserialization defaults the type to ADD and the map to empty; the final fields are
    	// still filled in by Jackson from the JSON.
    	this.type = Type.ADD;
    	this.partMap = new HashMap<>();
    }

    public HttpPushRequestXO(Type type) {
        this.type = type;
        this.partMap = new HashMap<>();
    }

    /**
     * Returns a Set of the part IDs in this request.
     */
    @JsonIgnore
    public Set<String> getPartIDs() {
        // This is a live view of the map's keys, so removing from it removes the part too.
        return this.partMap.keySet();
    }

    /**
     * Returns the metadata for the part with the given ID.
     */
    @JsonIgnore
    public Part getPartMetadata(final String partID) {
        // Returns null for an unknown part ID.
        return this.partMap.get(partID);
    }

    /**
     * Adds part metadata for the given repository, format, asset name and attributes to this request
     * and returns a random ID that clients should use for the part.
     */
    public String addPartMetadata(final String repository, final String format, final String assetName,
			final AssetFileAttributes attributes) {
        Part partMetadata = new Part(repository, format, assetName, attributes);
        // A random UUID per part keeps IDs unique within the map, so adding the same asset twice
        // yields two separate entries rather than overwriting one.
        String partID = UUID.randomUUID().toString();
        this.partMap.put(partID, partMetadata);
        return partID;
    }
    
    /**
     * Class to hold part metadata
     *
     */
    public static class Part {
    	@JsonProperty("repository")
    	public final String repository;

    	@JsonProperty("format")
    	public final String format;

    	@JsonProperty("assetName")
    	public final String assetName;

    	public final AssetFileAttributes attributes;
    	    	    	    	
    	//empty constructor for Jackson
        public Part() {
            this.repository = null;
            this.assetName = null;
            this.format = null;
            this.attributes = null;
        }
        
        public Part(final String repository, final String format, final String assetName, 
        									final AssetFileAttributes attributes) {
            this.repository = repository;
            this.format = format; 
            this.assetName = assetName;
            // A null attributes argument is replaced with a fresh AssetFileAttributes, so parts
            // built here never return null from getAttributes; parts from the no-argument
            // constructor do.
            this.attributes = attributes == null ? new AssetFileAttributes() : attributes;            
        }

        public String getRepository() {
            return this.repository;
        }

        public String getFormat() {
            return this.format;
        }

        public String getAssetName() {
            return this.assetName;
        }
        
        public AssetFileAttributes getAttributes() {
            return this.attributes;
        }

    }
}

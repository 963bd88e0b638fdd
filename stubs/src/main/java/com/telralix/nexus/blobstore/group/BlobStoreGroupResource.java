// Stand-in for the blob store group module: its convert and promote operations, offered as host routes.
package com.telralix.nexus.blobstore.group;

import java.util.List;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response.Status;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreException;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@Singleton
@Path("/host/blobstores/{name}")
public class BlobStoreGroupResource
    implements Resource
{
  private static final Logger log = LoggerFactory.getLogger(BlobStoreGroupResource.class);

  private final BlobStoreManager blobStoreManager;

  private final List<GroupConvertValidator> convertValidators;

  private final List<GroupPromoteValidator> promoteValidators;

  @Inject
  public BlobStoreGroupResource(
      final BlobStoreManager blobStoreManager,
      final List<GroupConvertValidator> convertValidators,
      final List<GroupPromoteValidator> promoteValidators)
  {
    this.blobStoreManager = blobStoreManager;
    this.convertValidators = convertValidators;
    this.promoteValidators = promoteValidators;
  }

  /**
   * Turns the blob store into a group once every convert validator accepts it.
   */
  @POST
  @Path("/convert-to-group")
  public void convertToGroup(@PathParam("name") final String name) throws Exception {
    toGroup(name, configuration -> convertValidators.forEach(validator -> validator.validate(configuration)));
  }

  /**
   * Makes the blob store a group once every promote validator accepts it.
   */
  @POST
  @Path("/promote-to-group")
  public void promoteToGroup(@PathParam("name") final String name) throws Exception {
    toGroup(name, configuration -> promoteValidators.forEach(validator -> validator.validate(configuration)));
  }

  private void toGroup(final String name, final Consumer<BlobStoreConfiguration> validation) throws Exception {
    BlobStore blobStore = blobStoreManager.get(name);
    if (blobStore == null) {
      throw new WebApplicationMessageException(Status.NOT_FOUND, "Blob store " + name + " not found");
    }
    BlobStoreConfiguration configuration = blobStore.getBlobStoreConfiguration();
    try {
      validation.accept(configuration);
    }
    catch (BlobStoreException e) {
      throw new WebApplicationMessageException(Status.BAD_REQUEST, e.getMessage());
    }
    configuration.setType("Group");
    blobStoreManager.update(configuration);
    log.info("Blob store {} is now a group", configuration.getName());
  }
}

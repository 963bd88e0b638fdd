// Stand-in for the host: answers a validation failure with 400 and the JSON list of its errors.
package host;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.sonatype.nexus.rest.ValidationErrorsException;

public class HostExceptionMapper
    implements ExceptionMapper<ValidationErrorsException>
{
  @Override
  public Response toResponse(final ValidationErrorsException exception) {
    return Response.status(Response.Status.BAD_REQUEST).entity(exception.getErrors())
        .type(MediaType.APPLICATION_JSON).build();
  }
}

// Stand-in for the host: stores a list property (e.g. content regexes) as JSON text in one column.
package host.datastore;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class JsonListTypeHandler
    extends BaseTypeHandler<List<?>>
{
  private static final ObjectMapper mapper = new ObjectMapper();

  private static final TypeReference<List<Object>> LIST = new TypeReference<>() { };

  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final List<?> parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    try {
      ps.setString(i, mapper.writeValueAsString(parameter));
    }
    catch (JsonProcessingException e) {
      throw new SQLException(e);
    }
  }

  @Override
  public List<?> getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return read(rs.getString(columnName));
  }

  @Override
  public List<?> getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return read(rs.getString(columnIndex));
  }

  @Override
  public List<?> getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return read(cs.getString(columnIndex));
  }

  private static List<?> read(final String json) throws SQLException {
    try {
      return json == null ? null : mapper.readValue(json, LIST);
    }
    catch (JsonProcessingException e) {
      throw new SQLException(e);
    }
  }
}

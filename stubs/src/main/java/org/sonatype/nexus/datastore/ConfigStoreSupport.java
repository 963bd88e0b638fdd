// Stand-in for the host: base of config stores; dao() runs each DAO call in its own MyBatis session.
package org.sonatype.nexus.datastore;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import org.apache.ibatis.session.SqlSession;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ConfigStoreSupport<T extends DataAccess>
    extends ComponentSupport
{
  private static final String DUPLICATE_KEY_STATE = "23505";

  private final DataSessionSupplier sessionSupplier;

  private final Class<T> daoClass;

  private final T dao;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.daoClass = (Class<T>) TypeToken.of(getClass())
        .resolveType(ConfigStoreSupport.class.getTypeParameters()[0]).getRawType();
    this.dao = daoClass.cast(Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[]{daoClass},
        (proxy, method, args) -> invoke(method, args)));
  }

  /**
   * The DAO; each call commits on success and turns a duplicate key into {@link DuplicateKeyException}.
   */
  protected T dao() {
    return dao;
  }

  private Object invoke(final Method method, final Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      return method.invoke(this, args);
    }
    // Unlike the host's store, where DAO calls join the session of the enclosing transactional
    // method and commit together, each call here commits on its own, so a failing later call
    // leaves earlier writes in place.
    try (SqlSession session = sessionSupplier.openSession()) {
      Object result = method.invoke(session.getMapper(daoClass), args);
      session.commit();
      return result;
    }
    catch (InvocationTargetException e) {
      throw isDuplicateKey(e.getCause()) ? new DuplicateKeyException(e.getCause()) : e.getCause();
    }
  }

  private static boolean isDuplicateKey(final Throwable failure) {
    for (Throwable t = failure; t != null; t = t.getCause()) {
      if (t instanceof SQLException && DUPLICATE_KEY_STATE.equals(((SQLException) t).getSQLState())) {
        return true;
      }
    }
    return false;
  }
}

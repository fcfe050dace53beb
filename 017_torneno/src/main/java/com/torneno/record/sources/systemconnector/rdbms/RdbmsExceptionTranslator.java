/*
 * Turns any exception from a relational source into one of three record source exceptions, and
 * passes through one that already is a record source exception. It looks down the cause chain for
 * the first SQLException and reads its SQL state. It then checks credentials before connection
 * failures, so an exception matching both counts as bad credentials. For example, an SQLException
 * with state "08001" becomes a SourceNoResponseException.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.datasync.error.SourceBadCredentialsException;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.datasync.error.SourceGenericDataSyncException;
import com.torneno.record.datasync.error.SourceNoResponseException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.QueryTimeoutException;

/**
 * Translates the failures of reads from and writes to a relational source into record source
 * exceptions: rejected logins (SQL state class 28), lost or refused connections and timeouts
 * (class 08), and the rest as generic source errors.
 */
public class RdbmsExceptionTranslator implements SourceExceptionTranslator {

  @Override
  public RecordSourceException translateSourceException(Exception e) {
    if (e instanceof RecordSourceException) {
      return (RecordSourceException) e;
    }
    SQLException sqlException = findSqlException(e);
    // A missing SQLException or SQL state becomes "", so the startsWith checks below are simply
    // false and need no null checks.
    String sqlState = sqlException == null || sqlException.getSQLState() == null ? "" : sqlException.getSQLState();
    // instanceof is false for null, so without an SQLException in the chain only the Spring checks
    // below can match.
    if (sqlException instanceof SQLInvalidAuthorizationSpecException || sqlState.startsWith("28")) {
      return new SourceBadCredentialsException(e);
    }
    // The Spring exceptions are looked for anywhere in the cause chain. This catches failures that
    // Spring wrapped without an SQLException beneath.
    if (sqlException instanceof SQLTimeoutException || sqlException instanceof SQLTransientConnectionException
        || sqlException instanceof SQLNonTransientConnectionException || sqlState.startsWith("08")
        || hasCause(e, QueryTimeoutException.class) || hasCause(e, DataAccessResourceFailureException.class)) {
      return new SourceNoResponseException(e);
    }
    return new SourceGenericDataSyncException(e);
  }

  private static SQLException findSqlException(Throwable t) {
    // The walk stops when an exception names itself as its cause, so that case cannot loop.
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
      if (c instanceof SQLException) {
        return (SQLException) c;
      }
    }
    return null;
  }

  private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
      if (type.isInstance(c)) {
        return true;
      }
    }
    return false;
  }
}

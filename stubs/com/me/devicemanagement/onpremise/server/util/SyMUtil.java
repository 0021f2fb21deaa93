// Stand-in for the app server's SyMUtil: the thread-bound user transaction over the H2 database, and the summary-server flag.
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.util.HostSettings;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class SyMUtil {

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final UserTransaction USER_TRANSACTION = new ThreadBoundTransaction();

    /**
     * The same object on every call; its state is the calling thread's.
     */
    public static UserTransaction getUserTransaction() {
        return USER_TRANSACTION;
    }

    /**
     * The connection of this thread's active transaction, or null when there is none.
     */
    public static Connection getTransactionConnection() {
        return CONNECTION.get();
    }

    public static boolean isSummaryServer() {
        return Boolean.parseBoolean(HostSettings.get("summary.server"));
    }

    /**
     * begin opens a connection with auto-commit off and binds it to the thread; commit and rollback
     * end the work on it and release it. A rollback with no active transaction does nothing.
     */
    private static class ThreadBoundTransaction implements UserTransaction {

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (CONNECTION.get() != null) {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            try {
                final Connection connection = DataAccess.openConnection();
                connection.setAutoCommit(false);
                CONNECTION.set(connection);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        @Override
        public void commit() throws RollbackException, SystemException {
            final Connection connection = CONNECTION.get();
            if (connection == null) {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            try (connection) {
                connection.commit();
            } catch (SQLException e) {
                // Closing a connection with uncommitted work rolls it back.
                throw (RollbackException) new RollbackException(e.getMessage()).initCause(e);
            } finally {
                CONNECTION.remove();
            }
        }

        @Override
        public void rollback() throws SystemException {
            final Connection connection = CONNECTION.get();
            if (connection == null) {
                // JTA's rollback throws IllegalStateException when the thread has no transaction;
                // this stub returns without error instead.
                return;
            }
            try (connection) {
                connection.rollback();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            } finally {
                CONNECTION.remove();
            }
        }

        /**
         * Nothing here marks a transaction rollback-only.
         */
        @Override
        public void setRollbackOnly() {
            // JTA's setRollbackOnly marks the current transaction so that it can only roll back;
            // this stub throws instead.
            throw new UnsupportedOperationException("setRollbackOnly");
        }

        @Override
        public int getStatus() {
            return CONNECTION.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
        }

        /**
         * Transactions here have no timeout.
         */
        @Override
        public void setTransactionTimeout(int seconds) {
        }
    }
}

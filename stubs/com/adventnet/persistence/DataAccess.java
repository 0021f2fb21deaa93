// Stand-in for the app server's persistence layer: the H2 file database at <server home>/db/wintre.
package com.adventnet.persistence;

import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataAccess {

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on the connection of this thread's user transaction when one is active, so the
     * transaction commits or rolls it back. Otherwise it runs on a fresh auto-commit connection that
     * is closed afterwards.
     */
    public static <T> T execute(Work<T> work) throws DataAccessException {
        try {
            final Connection transactionConnection = SyMUtil.getTransactionConnection();
            if (transactionConnection != null) {
                return work.run(transactionConnection);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * Opens a new connection to the database; H2 creates the file on first use.
     */
    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:h2:" + FolderX.SERVER_HOME().cd("db").file("wintre").getAbsolutePath() + ";DB_CLOSE_DELAY=-1", "sa", "");
    }
}

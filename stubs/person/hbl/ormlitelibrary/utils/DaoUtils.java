// Stand-in for person.hbl.ormlitelibrary.utils.DaoUtils (an ORMLite helper library):
// the common reads and writes of one entity class through its ORMLite Dao.
package person.hbl.ormlitelibrary.utils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import person.hbl.ormlitelibrary.helper.BaseDatabaseHelper;

public class DaoUtils<T> {
    private final BaseDatabaseHelper mHelper;
    private final Class<T> mClass;

    public DaoUtils(BaseDatabaseHelper helper, Class<T> clazz) {
        mHelper = helper;
        mClass = clazz;
    }

    public Dao<T, Integer> getDao() throws SQLException {
        return mHelper.getDao(mClass);
    }

    /** Inserts the row, or updates it when one with the same id is there (a class without an id field: inserts). */
    public void insertData(T data) throws SQLException {
        save(getDao(), data);
    }

    private static <T> void save(Dao<T, Integer> dao, T item) throws SQLException {
        if (dao.getTableInfo().getIdField() == null) {
            dao.create(item);
        } else {
            dao.createOrUpdate(item);
        }
    }

    /** Inserts (or updates) all rows in one transaction. */
    public void insertData(final Collection<T> data) throws SQLException {
        final Dao<T, Integer> dao = getDao();
        try {
            dao.callBatchTasks(() -> {
                for (T item : data) {
                    save(dao, item);
                }
                return null;
            });
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public void updateData(T data) throws SQLException {
        getDao().update(data);
    }

    public List<T> getAllData() throws SQLException {
        return getDao().queryForAll();
    }

    /** The rows whose columns equal the map's values (column name to value). */
    public List<T> getDataEqByClause(Map<String, Object> clause) throws SQLException {
        return getDao().queryForFieldValuesArgs(clause);
    }

    /** Deletes every row of the table. */
    public void cleanTable(String tableName) throws SQLException {
        StringBuilder sql = new StringBuilder("DELETE FROM ");
        mHelper.getConnectionSource().getDatabaseType().appendEscapedEntityName(sql, tableName);
        getDao().executeRaw(sql.toString());
    }
}

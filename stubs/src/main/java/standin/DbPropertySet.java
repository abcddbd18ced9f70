// Stand-in for Jira: the "ofbiz" property set, kept in the host database per entity name and id (see README).
package standin;

import com.opensymphony.module.propertyset.AbstractPropertySet;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbPropertySet extends AbstractPropertySet {
    /**
     * Every property, whatever its type, is kept as text in this one table, with dates as epoch
     * milliseconds, where Jira's ofbiz set keeps an entry table and a separate value table per
     * type.
     */
    static final String TABLE = "HOST_PROPERTY";
    private String entityName;
    private String entityId;

    static PropertySet of(String entityName, Object entityId) {
        Map<String, Object> args = new HashMap<>();
        args.put("entityName", entityName);
        args.put("entityId", entityId);
        return PropertySetManager.getInstance("ofbiz", args);
    }

    static void createTable(Connection c) throws SQLException {
        c.createStatement().execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (ENTITY_NAME VARCHAR(255) NOT NULL, "
                + "ENTITY_ID VARCHAR(255) NOT NULL, PROPERTY_KEY VARCHAR(255) NOT NULL, PROPERTY_TYPE INTEGER NOT NULL, "
                + "PROPERTY_VALUE VARCHAR(8000), PRIMARY KEY (ENTITY_NAME, ENTITY_ID, PROPERTY_KEY))");
    }

    @Override
    public void init(Map config, Map args) {
        entityName = String.valueOf(args.get("entityName"));
        // Jira's set takes the entity id as a number; here any id goes through String.valueOf, so
        // a missing argument is stored as "null".
        entityId = String.valueOf(args.get("entityId"));
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T db(Work<T> work) {
        try (Connection c = Host.dataSource().getConnection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new PropertyException(e.getMessage());
        }
    }

    private PreparedStatement select(Connection c, String columns, String key) throws SQLException {
        PreparedStatement st = c.prepareStatement("SELECT " + columns + " FROM " + TABLE
                + " WHERE ENTITY_NAME = ? AND ENTITY_ID = ?" + (key == null ? "" : " AND PROPERTY_KEY = ?"));
        st.setString(1, entityName);
        st.setString(2, entityId);
        if (key != null) {
            st.setString(3, key);
        }
        return st;
    }

    @Override
    public Collection getKeys(String prefix, int type) {
        return db(c -> {
            List<String> keys = new ArrayList<>();
            ResultSet rs = select(c, "PROPERTY_KEY, PROPERTY_TYPE", null).executeQuery();
            while (rs.next()) {
                if ((prefix == null || rs.getString(1).startsWith(prefix)) && (type == 0 || type == rs.getInt(2))) {
                    keys.add(rs.getString(1));
                }
            }
            return keys;
        });
    }

    @Override
    public int getType(String key) {
        return db(c -> {
            ResultSet rs = select(c, "PROPERTY_TYPE", key).executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        });
    }

    @Override
    public boolean exists(String key) {
        return getType(key) != 0;
    }

    @Override
    public void remove(String key) {
        db(c -> {
            PreparedStatement st = c.prepareStatement("DELETE FROM " + TABLE + " WHERE ENTITY_NAME = ? AND ENTITY_ID = ? AND PROPERTY_KEY = ?");
            st.setString(1, entityName);
            st.setString(2, entityId);
            st.setString(3, key);
            return st.executeUpdate();
        });
    }

    @Override
    protected void setImpl(int type, String key, Object value) {
        remove(key);
        db(c -> {
            PreparedStatement st = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?, ?)");
            st.setString(1, entityName);
            st.setString(2, entityId);
            st.setString(3, key);
            st.setInt(4, type);
            st.setString(5, value == null ? null : value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString());
            return st.executeUpdate();
        });
    }

    @Override
    protected Object get(int type, String key) {
        return db(c -> {
            ResultSet rs = select(c, "PROPERTY_TYPE, PROPERTY_VALUE", key).executeQuery();
            if (!rs.next()) {
                return null;
            }
            if (rs.getInt(1) != type) {
                throw new InvalidPropertyTypeException(key + " is not of type " + type);
            }
            String value = rs.getString(2);
            if (value == null) {
                return null;
            }
            switch (type) {
                case BOOLEAN:
                    return Boolean.valueOf(value);
                case INT:
                    return Integer.valueOf(value);
                case LONG:
                    return Long.valueOf(value);
                case DOUBLE:
                    return Double.valueOf(value);
                case DATE:
                    return new Date(Long.parseLong(value));
                default:
                    return value;
            }
        });
    }
}

/*
 * Stand-in for the platform's database access. queryDataSet runs the SQL on an in-memory H2
 * database filled from the store at call time (the stored entities and those the SQL names): table t_<entity id>, primary key fid, a column
 * f<field> per header field (f<field>id for base data, 0 when empty; booleans '1'/'0'). Every
 * route reaches the same store. genLongId hands out the store's ids.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;

public class DB {
    public static long genLongId(String table) {
        return Store.genId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // Each call opens a new private H2 in-memory database, which H2 drops when this connection
        // closes. So the tables are rebuilt from the store on every query, and nothing the SQL
        // changes is kept. The platform, unlike this stub, runs queries against a standing
        // database.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:")) {
            Set<String> entities = new LinkedHashSet<>(Store.entities());
            Matcher named = Pattern.compile("(?i)\\bt_(\\w+)").matcher(sql);
            while (named.find()) {
                entities.add(named.group(1).toLowerCase());
            }
            for (String entity : entities) {
                fill(db, entity);
            }
            try (PreparedStatement query = db.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    query.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date)params[i]).getTime()) : params[i]);
                }
                List<Row> rows = new ArrayList<>();
                try (ResultSet rs = query.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            values.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getObject(c));
                        }
                        rows.add(new Row(values));
                    }
                }
                return new DataSet(rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    private static void fill(Connection db, String entity) throws SQLException {
        DynamicObjectType type = EntityMetadataCache.findDataEntityType(entity);
        if (type == null) {
            return;
        }
        List<DynamicProperty> props = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getEntryType() == null) {
                props.add(prop);
                columns.add("f" + prop.getName() + (prop.getRefEntity() != null ? "id " : " ") + sqlType(prop));
            }
        }
        try (Statement create = db.createStatement()) {
            create.execute("create table t_" + entity + " (" + String.join(", ", columns) + ")");
        }
        String marks = String.join(", ", Collections.nCopies(props.size(), "?"));
        try (PreparedStatement insert = db.prepareStatement("insert into t_" + entity + " values (" + marks + ")")) {
            for (DynamicObject row : Store.rows(entity)) {
                for (int i = 0; i < props.size(); i++) {
                    insert.setObject(i + 1, column(props.get(i), row.get(props.get(i).getName())));
                }
                insert.executeUpdate();
            }
        }
    }

    private static String sqlType(DynamicProperty prop) {
        if (prop.getRefEntity() != null) {
            return "bigint";
        }
        switch (prop.getType()) {
            case "long": return "bigint";
            case "integer": return "int";
            case "decimal": case "amount": return "decimal(38,10)";
            case "boolean": return "char(1)";
            case "date": case "datetime": return "timestamp";
            default: return "varchar";
        }
    }

    private static Object column(DynamicProperty prop, Object value) {
        if (prop.getRefEntity() != null) {
            return value == null ? 0L : ((DynamicObject)value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean)value ? "1" : "0";
        } else if (value instanceof Date) {
            return new Timestamp(((Date)value).getTime());
        }
        return value == null || value instanceof Number || value instanceof BigDecimal ? value : value.toString();
    }
}

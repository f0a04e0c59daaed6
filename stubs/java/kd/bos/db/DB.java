// Stand-in for the host platform: runs SQL over JDBC on one H2 database for every route (system property kd.db.url, default jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1); at first connection it runs db/host.sql and then the module's db/schema.sql from the classpath.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static final AtomicLong LONG_IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;

    private static String url() {
        return System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    }

    private static Connection connect() {
        try {
            if (!initialized) {
                synchronized (DB.class) {
                    if (!initialized) {
                        try (Connection c = DriverManager.getConnection(url(), "sa", "")) {
                            runScript(c, "db/host.sql");
                            runScript(c, "db/schema.sql");
                        }
                        initialized = true;
                    }
                }
            }
            return DriverManager.getConnection(url(), "sa", "");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void runScript(Connection c, String resource) throws SQLException {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            try (java.sql.Statement st = c.createStatement()) {
                st.execute(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            Object value = p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getValue() : p;
            if (value == null) {
                int type = p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getDbType() : java.sql.Types.NULL;
                ps.setNull(i + 1, type);
            } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
                ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else if (p instanceof kd.bos.dataentity.SqlParameter) {
                ps.setObject(i + 1, value, ((kd.bos.dataentity.SqlParameter) p).getDbType());
            } else {
                ps.setObject(i + 1, value);
            }
        }
        return ps;
    }

    private static Object read(ResultSet rs, int column) throws SQLException {
        Object v = rs.getObject(column);
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringWriter w = new StringWriter();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0;) {
                    w.write(buf, 0, n);
                }
                return w.toString();
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return v;
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i));
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = read(rs, i + 1);
            }
            rows.add(new Row(columns, values));
        }
        return new DataSet(rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return toDataSet(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
        return queryDataSet(algoKey, route, sql, (Object[]) params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    /** Runs one statement; returns the number of rows it changed. */
    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static int update(DBRoute route, SqlBuilder sb) {
        return update(route, sb.getSql(), sb.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSql(), sb.getParams());
    }

    /** Runs the statement once for each row of parameters (SqlParameters or plain values). */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        try (Connection c = connect()) {
            int[] counts = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                try (PreparedStatement ps = prepare(c, sql, rows.get(i))) {
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static long genLongId(String tableName) {
        return LONG_IDS.incrementAndGet();
    }

    public static String genStringId(String tableName) {
        return UUID.randomUUID().toString();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "select count(*) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[] { tableName }, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return query(route, "select column_name from information_schema.columns where upper(table_name) = upper(?) order by ordinal_position",
                new Object[] { tableName }, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
    }

    public static boolean columnIsNullable(DBRoute route, String tableName, String columnName) {
        return query(route, "select is_nullable from information_schema.columns where upper(table_name) = upper(?) and upper(column_name) = upper(?)",
                new Object[] { tableName, columnName }, rs -> !rs.next() || "YES".equalsIgnoreCase(rs.getString(1)));
    }

    /** Sharding is off in the stand-in. */
    public static boolean isSharded(String tableName) {
        return false;
    }
}

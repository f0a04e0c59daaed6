/*
 * Converts privacy values to the text that gets encrypted and back again. The forward path renders
 * dates in one fixed millisecond pattern and decimals without exponents. The reverse path parses
 * by JDBC type, so a value converted forward and back with its column's type returns to a
 * comparable Java type.
 */
package kd.bos.privacy.utils;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 隐私数据与加密文本之间的转换：加密前把值转成文本，解密后按字段的JDBC类型还原
 */
public class PrivacyDataConvertUtils {

    /**
     * A new SimpleDateFormat is created on each use, since instances of that class keep mutable
     * state; formatting uses the JVM's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String convert(Object value) {
        if (value == null) {
            return null;
        }
        // Timestamp and Time are Date subclasses, so they also take this branch; Timestamp
        // precision beyond milliseconds is dropped and Time includes its date part.
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: a BigDecimal of 1E+3 becomes "1000", which new
            // BigDecimal parses back unchanged.
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public static Object convert(String value, Integer jdbcType) {
        // A null value or null type returns the text unchanged.
        if (value == null || jdbcType == null) {
            return value;
        }
        switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // Empty text becomes null for numeric and date types; non-numeric text makes
                // valueOf throw NumberFormatException.
                return value.isEmpty() ? null : Integer.valueOf(value);
            case Types.BIGINT:
                return value.isEmpty() ? null : Long.valueOf(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return value.isEmpty() ? null : new BigDecimal(value);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return value.isEmpty() ? null : toDate(value, jdbcType);
            // Other types, such as VARCHAR, return the text as is, including empty strings.
            default:
                return value;
        }
    }

    private static Date toDate(String value, int jdbcType) {
        try {
            Date date = new SimpleDateFormat(DATE_FORMAT).parse(value);
            if (jdbcType == Types.TIMESTAMP) {
                return new Timestamp(date.getTime());
            }
            // TIMESTAMP yields a Timestamp, TIME yields a Time, and DATE yields a plain Date, all
            // from the same parsed instant.
            return jdbcType == Types.TIME ? new Time(date.getTime()) : date;
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }
}

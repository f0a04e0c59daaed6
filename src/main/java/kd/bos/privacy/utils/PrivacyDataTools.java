/*
 * Small helpers shared by privacy code: per-day bucketing of decrypt log times and the privacy
 * table name lookup.
 */
package kd.bos.privacy.utils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import kd.bos.privacy.service.PrivacyTableBuilderService;

/**
 * 隐私数据工具
 */
public class PrivacyDataTools {

    /**
     * 操作日期：操作时间当日零点，解密日志的写入和查询都按它取当日数据
     */
    public static Date getOperateDate(Timestamp operateTime) {
        // Uses the JVM's default time zone and locale, so the day boundary follows the server's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(operateTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 业务表对应的隐私表名
     */
    public static String getPrivacyDataTableName(String tableName) {
        // Delegates so this name always matches the _py table that PrivacyTableBuilderService
        // creates.
        return PrivacyTableBuilderService.buildPrivacyTableName(tableName);
    }
}

/*
 * Turns a masking rule, found by id or number in privacy_desen_rules, into a strategy that applies
 * the rule's regular expression and replacement text to a value's string form. A missing rule, or
 * a null rule argument, gives null.
 */
package kd.bos.privacy;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 脱敏策略工厂：按脱敏规则（privacy_desen_rules）的ID或编码取得策略，按规则的正则与替换串脱敏
 */
public class DesensitizeStrategyFactory {

    /**
     * 没有对应的脱敏规则时返回null
     */
    public static IDesensitizeStrategy getStrategy(String rule) {
        if (rule == null) {
            return null;
        }
        // A rule can be referenced by either key: "IDCARD" and "idcard_rule" from the example both
        // match the same row; if several rows match, only the first is used.
        QFilter filter = new QFilter("id", "=", rule).or(new QFilter("number", "=", rule));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DesensitizeStrategyFactory.getStrategy", "privacy_desen_rules",
                "id,number,pattern,replacement", new QFilter[] { filter }, null)) {
            if (!dataSet.hasNext()) {
                return null;
            }
            Row row = dataSet.next();
            String pattern = row.getString("pattern");
            String replacement = row.getString("replacement");
            // Pattern and replacement are read once and captured; the model argument is ignored.
            // replaceAll follows regex replacement syntax, so $ and \ in the replacement are
            // special.
            return (model, value) -> value == null ? null : String.valueOf(value).replaceAll(pattern, replacement);
        }
    }
}

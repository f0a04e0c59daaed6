package kd.bos.privacy.task;

/**
 * Holds the table, id column and alias for each side of a join. These values are used to build the
 * join text that follows.
 */
public class ShardingModel {
  private String shardingLevel;

  private String leftTable;

  private String leftId;

  private String leftAlias;

  private String rightId;

  private String rightAlias;

  public String getShardingLevel() {
    return this.shardingLevel;
  }

  public void setShardingLevel(String shardingLevel) {
    this.shardingLevel = shardingLevel;
  }

  public String getLeftTable() {
    return this.leftTable;
  }

  public void setLeftTable(String leftTable) {
    this.leftTable = leftTable;
  }

  public String getLeftId() {
    return this.leftId;
  }

  public void setLeftId(String leftId) {
    this.leftId = leftId;
  }

  public String getLeftAlias() {
    return this.leftAlias;
  }

  public void setLeftAlias(String leftAlias) {
    this.leftAlias = leftAlias;
  }

  public String getRightId() {
    return this.rightId;
  }

  public void setRightId(String rightId) {
    this.rightId = rightId;
  }

  public String getRightAlias() {
    return this.rightAlias;
  }

  public void setRightAlias(String rightAlias) {
    this.rightAlias = rightAlias;
  }

  /**
   * The values are concatenated directly into the SQL text, so they must be identifiers, not user
   * input. For example, "t_a","fid","a","fpk","b" gives " LEFT JOIN t_a a  ON a.fid = b.fpk".
   */
  public String genLeftJoin() {
    return " LEFT JOIN " + this.leftTable + " " + this.leftAlias + "  ON " + this.leftAlias + "." +
        this.leftId + " = " + this.rightAlias + "." + this.rightId;
  }

  /**
   * Produces exactly the same text as genLeftJoin.
   */
  public String genLeftPrivacyJoin() {
    return " LEFT JOIN " + this.leftTable + " " + this.leftAlias + "  ON " + this.leftAlias + "." +
        this.leftId + " = " + this.rightAlias + "." + this.rightId;
  }
}

/*
 * Extends the privacy data model with a list of sharding models, held through a plain getter and
 * setter pair.
 */
package kd.bos.privacy.task;

import java.util.List;

import kd.bos.db.privacy.model.PrivacyDataModel;

public class PrivacyDataModelExt extends PrivacyDataModel {
    private List<ShardingModel> shardding;

    public List<ShardingModel> getShardding() {
        return shardding;
    }

    public void setShardding(List<ShardingModel> shardding) {
        this.shardding = shardding;
    }

}

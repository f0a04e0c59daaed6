// Stand-in for the host platform: the type of a query over an entity, which knows the entity it reads.
package kd.bos.entity;

public class QueryEntityType extends EntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name, null);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}

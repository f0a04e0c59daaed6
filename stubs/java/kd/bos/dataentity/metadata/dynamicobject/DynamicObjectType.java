// Stand-in for the host platform: an entity type of DynamicObjects, with its table, key and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;
    private LocaleString displayName;
    private DynamicSimpleProperty primaryKey;
    private IDataEntityProperty modifyTimeProperty;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicSimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    public IDataEntityProperty getModifyTimeProperty() {
        return modifyTimeProperty;
    }

    public void setModifyTimeProperty(IDataEntityProperty modifyTimeProperty) {
        this.modifyTimeProperty = modifyTimeProperty;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Finds a property of this type or of the types of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        for (int i = 0; property == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof DynamicCollectionProperty) {
                property = ((DynamicCollectionProperty) properties.get(i)).getItemType().findProperty(name);
            }
        }
        return property;
    }
}

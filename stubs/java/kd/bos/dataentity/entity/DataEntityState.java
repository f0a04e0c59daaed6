// Stand-in for the host platform: the change state of a data entity; the stand-in tracks no changes.
package kd.bos.dataentity.entity;

public class DataEntityState {

    public void setRemovedItems(boolean removedItems) {
    }
}

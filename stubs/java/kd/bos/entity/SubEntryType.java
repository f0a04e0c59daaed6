// Stand-in for the host platform: the type of the rows of an entry of an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String alias) {
        super(name, alias);
    }
}

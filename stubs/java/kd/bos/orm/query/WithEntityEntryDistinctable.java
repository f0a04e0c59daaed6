// Stand-in for the host platform: asks a query for distinct main rows; the stand-in's queries read the main table only, whose rows are distinct already.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}

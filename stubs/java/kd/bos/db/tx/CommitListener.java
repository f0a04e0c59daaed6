// Stand-in for the host platform: told when the outermost transaction handle ends.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}

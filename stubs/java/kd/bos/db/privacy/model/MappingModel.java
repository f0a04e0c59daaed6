// Stand-in for the host platform: a field mapping of the old privacy center, which the module keeps only in its signatures.
package kd.bos.db.privacy.model;

public class MappingModel {
}

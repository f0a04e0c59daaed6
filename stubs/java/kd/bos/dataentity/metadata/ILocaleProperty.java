// Stand-in for the host platform: marks a property whose value is a text in several languages.
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
}

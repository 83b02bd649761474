/* Stand-in for the platform's list model: what a list control binds its rows through. */
package kd.bos.entity.datamodel;

public interface IListModel {
}

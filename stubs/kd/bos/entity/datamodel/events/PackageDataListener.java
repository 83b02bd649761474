/* Stand-in for the platform's listener told when a grid packages its cells for display. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}

/* Stand-in for the platform's app info: the stand-in uses the app's number as its id. */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

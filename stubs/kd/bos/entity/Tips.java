/* Stand-in for the platform's field tip: the text shown next to a field. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, Object extra) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}

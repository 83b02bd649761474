/* Stand-in for the platform's form plugin contract: the callbacks a confirm or a closed child form reaches. */
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent evt);

    void closedCallBack(ClosedCallBackEvent evt);
}

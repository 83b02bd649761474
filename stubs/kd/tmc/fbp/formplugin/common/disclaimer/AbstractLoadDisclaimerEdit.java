/* Replacement for the maker's disclaimer plugin base: after binding, the subclass's warning and short tips are shown (an empty one is not). */
package kd.tmc.fbp.formplugin.common.disclaimer;

import java.util.EventObject;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public abstract class AbstractLoadDisclaimerEdit extends AbstractTmcBillEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        for (String tips : new String[]{getWarnTips(), getShortTips()}) {
            if (EmptyUtil.isNoEmpty(tips)) {
                getView().showTipNotification(tips);
            }
        }
    }

    protected abstract String getWarnTips();

    protected abstract String getShortTips();
}

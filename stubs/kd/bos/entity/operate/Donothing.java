/* Stand-in for the platform's operation with no platform part; on a list it carries the focused row. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final ListSelectedRow listFocusRow;

    public Donothing(String operateKey, String entityId, OperateOption option, ListSelectedRow listFocusRow) {
        super(operateKey, entityId, option);
        this.listFocusRow = listFocusRow;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}

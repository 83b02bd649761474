/* Stand-in for the platform's operation invoked on a form; it is the source of the operation events. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String entityId, OperateOption option) {
        super(operateKey, entityId, option);
    }
}

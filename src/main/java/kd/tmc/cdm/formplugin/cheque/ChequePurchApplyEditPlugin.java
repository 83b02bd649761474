/*
 * Extends the shared cheque edit form for purchase applications. It hides the code-rule fields
 * while an application is still saved or under audit. On save, it gives the bill a batch number
 * once it has moved past the saved status. The base class's save handling always runs first, so
 * currency, startno and coderule are already filled when the batch logic runs.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.cdm.common.enums.ChequeApplyStatusEnum;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 空白票据领购申请插件
 *
 */
public class ChequePurchApplyEditPlugin extends AbstractChequeEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String bizStatus = this.getModel().getDataEntity().getString("bizstatus");
        if (ChequeApplyStatusEnum.SAVE.getValue().equals(bizStatus) || ChequeApplyStatusEnum.AUDITING.getValue().equals(bizStatus)) {
            // The prefix, suffix, start number and code rule stay hidden in these two states and
            // show in any other status.
            this.getView().setVisible(false, new String[]{"prefix", "suffix", "chequestartno", "coderule"});
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Must run first so the base class copies currency and rebuilds startno and coderule
        // before this save logic.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            String bizStatus = this.getModel().getDataEntity().getString("bizstatus");
            String batchNo = this.getModel().getDataEntity().getString("batchno");
            // A batch number is created only once: never in the SAVE status, and never when one
            // already exists. This keeps later saves from replacing it.
            if (!ChequeApplyStatusEnum.SAVE.getValue().equals(bizStatus) && EmptyUtil.isEmpty(batchNo)) {
                this.getModel().setValue("batchno", ChequeHelper.createBatchNo());
            }
        }
    }

}

/*
 * Replacement for the maker's surety release operation (suretyunconfirm), in its plainest form: it
 * stores for each bill a surety release bill (fbd_suretyreleasebill) tied to that bill, and for a
 * single bill hands the release bill's id back as custom data suretyReleaseBillId.
 */
package kd.tmc.fbp.opplugin.surety;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SuretyReleaseOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObject release = new DynamicObject(EntityMetadataCache.getDataEntityType("fbd_suretyreleasebill"));
            release.set("billstatus", "A");
            release.set("sourcebilltype", bill.getDataEntityType().getName());
            release.set("sourcebillid", bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{release});
            if (bills.length == 1) {
                getOperationResult().getCustomData().put("suretyReleaseBillId", String.valueOf(release.getPkValue()));
            }
        }
    }
}

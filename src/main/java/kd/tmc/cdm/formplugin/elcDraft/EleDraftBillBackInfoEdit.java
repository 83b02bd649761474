/*
 * Fills a read-only back-information form when it opens. The opener passes a record id as the
 * custom parameter eleBillId. The matching cdm_electronic_sign_deal record is queried with both
 * header and endorsement fields. Header values come from the first returned row, and each returned
 * row adds one backinfoentry grid row, after which the grid is redrawn. Without the parameter, or
 * when no record matches, the form stays blank.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class EleDraftBillBackInfoEdit extends AbstractTmcBillEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object eleBillId = customParams.get("eleBillId");
        // Runs only when the opener supplied an id. The backinfo operation in
        // EleDraftBillHandleEdit passes the first successful primary key under this name.
        if (!ObjectUtils.isEmpty(eleBillId)) {
            // The query selects entryentity fields alongside header fields, so each returned row
            // carries one set of endorsement values. That is why the header is read from row 0 and
            // the loop below walks every row.
            DynamicObjectCollection electRecBill = QueryServiceHelper.query("cdm_electronic_sign_deal",
                    "id,drafttype,ticketstatus,billno,connchannel,connchannel.name,conectno,issueticketertext,collectionertext,promisertext,preholdername,exchangebillexpiredate,amount,"
                            + "notestatus,cirstatus,entryentity,entryentity.endorsedate,entryentity.endorser,entryentity.endorsee",
                    new QFilter[] {new QFilter("id", "=", eleBillId)});
            if (EmptyUtil.isNoEmpty(electRecBill)) {
                this.getModel().setValue("drafttype", electRecBill.get(0).getString("drafttype"));
                this.getModel().setValue("ticketstatus", electRecBill.get(0).getString("ticketstatus"));
                this.getModel().setValue("billno", electRecBill.get(0).getString("billno"));
                //收票渠道为空时赋值为0
                this.getModel().setValue("connchannel",
                    electRecBill.get(0).getLong("connchannel") == 0 ? "0" : electRecBill.get(0).getString("connchannel.name"));
                this.getModel().setValue("conectno", electRecBill.get(0).getString("conectno"));
                this.getModel().setValue("issueticketertext", electRecBill.get(0).getString("issueticketertext"));
                this.getModel().setValue("collectionertext", electRecBill.get(0).getString("collectionertext"));
                this.getModel().setValue("promisertext", electRecBill.get(0).getString("promisertext"));
                this.getModel().setValue("preholdername", electRecBill.get(0).getString("preholdername"));
                this.getModel().setValue("exchangebillexpiredate", electRecBill.get(0).getString("exchangebillexpiredate"));
                this.getModel().setValue("amount", electRecBill.get(0).getString("amount"));
                this.getModel().setValue("notestatus", electRecBill.get(0).getString("notestatus"));
                this.getModel().setValue("cirstatus", electRecBill.get(0).getString("cirstatus"));
                // Each returned row becomes a new grid row. createNewEntryRow returns the new
                // row's index, and the three setValue calls below target that index.
                for (DynamicObject backInfoRecord : electRecBill) {
                    int rowIndex = getModel().createNewEntryRow("backinfoentry");
                    this.getModel().setValue("endorsedate", backInfoRecord.getString("entryentity.endorsedate"), rowIndex);
                    this.getModel().setValue("endorser", backInfoRecord.getString("entryentity.endorser"), rowIndex);
                    this.getModel().setValue("endorsee", backInfoRecord.getString("entryentity.endorsee"), rowIndex);
                }
                // Pushes the rows added to the model out to the client grid.
                this.getView().updateView("backinfoentry");
            }
        }
    }
}

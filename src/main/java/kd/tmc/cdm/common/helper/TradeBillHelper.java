/* Trade bills: their stored state and the deposits behind their drafts. */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TradeBillHelper {

    /**
     * Whether a save or submit would write over a stored bill that was changed (another
     * modifytime) or deleted since the form loaded it.
     */
    public static boolean notEqualsFromDb(IDataModel model, String opKey) {
        DynamicObject bill = model.getDataEntity();
        Date modifyTime = bill.getDate("modifytime");
        if (!"save".equals(opKey) && !"submit".equals(opKey) || modifyTime == null) {
            return false;
        }
        DynamicObject stored = QueryServiceHelper.queryOne(bill.getDataEntityType().getName(), "id,modifytime",
                new QFilter[]{new QFilter("id", "=", bill.getPkValue())});
        return stored == null || !modifyTime.equals(stored.getDate("modifytime"));
    }

    /**
     * Payable bill id -> the deposits in deposit (bizstatus surety_ing) on its surety rows, or on
     * those of its source bill when it has none itself.
     */
    public static Map<Long, List<DynamicObject>> loadSurety(DynamicObject[] payableBills) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(payableBills.length);
        for (DynamicObject bill : payableBills) {
            List<DynamicObject> sureties = sureties(bill.getLong("id"));
            if (sureties.isEmpty() && bill.getLong("sourcebillid") != 0L) {
                sureties = sureties(bill.getLong("sourcebillid"));
            }
            if (!sureties.isEmpty()) {
                result.put(bill.getLong("id"), sureties);
            }
        }
        return result;
    }

    private static List<DynamicObject> sureties(long payableBillId) {
        List<DynamicObject> sureties = new ArrayList<>();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(payableBillId, "cdm_payablebill");
        if (bill != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_surety")) {
                DynamicObject surety = row.getDynamicObject("suretybill");
                if (surety != null && "surety_ing".equals(surety.getString("bizstatus"))) {
                    sureties.add(surety);
                }
            }
        }
        return sureties;
    }

    /**
     * Write-off tracking: shows the cashier's payment bills (isPay) or receipt bills that wrote
     * off these bills of the entity, found by their source bill.
     */
    public static void trackWriteOff(IFormView view, String entity, boolean isPay, List<Long> ids) {
        DraftHelper.trackDown(view, isPay ? "cas_paybill" : "cas_recbill",
                new QFilter("sourcebilltype", "=", entity).and(new QFilter("sourcebillid", "in", ids)));
    }
}

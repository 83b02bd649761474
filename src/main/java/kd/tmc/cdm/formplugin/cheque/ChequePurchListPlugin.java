/*
 * Shows cheque purchases as one row per batch, where each batch is represented by the record with
 * the smallest id. For every batch visible in the list, it fills a used-amount column with the
 * number of that batch's records whose chequestatus is not "0". Opening a row shows the bill in a
 * modal window.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ChequePurchListPlugin extends AbstractListPlugin {


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Trace views opened with bos_call_source_type "botp_track" skip the one-row-per-batch
        // restriction and show the records they were given.
        if (!customParams.containsKey("bos_call_source_type")
                || !"botp_track".equals(customParams.get("bos_call_source_type"))) {
            List<QFilter> filterList = new ArrayList(4);
            // Loads every batch representative on each filter pass, with no other condition, and
            // limits the list to those ids.
            QFilter filter = new QFilter("id", "in", this.getAllFirstNoBills());
            filterList.add(filter);
            e.setCustomQFilters(filterList);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only bill-list sources carry the rows needed to fill the column.
        if (!(e.getSource() instanceof BillList)) {
            return;
        }
        BillList billList = (BillList) e.getSource();
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        Map<Object, String> batchMap = getCurrentBatchNos(rows);

        if (batchMap == null || batchMap.isEmpty()) {
            return;
        }

        // Counts used records for all batches in one grouped query rather than one query per row.
        Map<Object, Integer> usedMap = getAllUsedAmountBy(batchMap.values());

        if (usedMap.isEmpty()) {
            return;
        }

        int i = 0;

        for(ListSelectedRow row : rows){
            String pkId = row.getPrimaryKeyValue().toString();
            if(EmptyUtil.isNotEmpty(pkId)) {
                String batchNo = batchMap.get(row.getPrimaryKeyValue());
                if (EmptyUtil.isNotEmpty(batchNo)) {
                    // Row index i advances for every row, including skipped ones, so it stays
                    // aligned with the list position. For example, if rows 0 and 1 are in batch
                    // "B1", which has three non-"0" records, both rows show 3.
                    billList.setCellFieldValue("useamt", i, usedMap.get(batchNo));
                }
            }
            i++;
        }
    }

    /**
     * 获取当前列表关联的批次号
     */
    private Map<Object, String> getCurrentBatchNos(ListSelectedRowCollection rows) {
        if (rows.isEmpty()) {
            return null;
        }

        List<Object> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter idFiter = new QFilter("id", "in", ids);
        // Only id and batchno are read; the map is keyed by the id value exactly as returned, so
        // lookups use the row's primary key object.
        DynamicObjectCollection cheuqes = QueryServiceHelper.query("cdm_cheque_purch", "id,batchno", new QFilter[]{idFiter});
        if (cheuqes == null) {
            return null;
        }

        Map<Object, String> map = new HashMap();
        cheuqes.forEach(cheque -> {
            map.put(cheque.get("id"), cheque.getString("batchno"));
        });
        return map;
    }

    /**
     * 获取批次号对应的所有单据已经使用过的数量
     */
    private Map<Object, Integer> getAllUsedAmountBy(Collection batchs) {
        QFilter batchFiter = new QFilter("batchno", "in", batchs);
        QFilter fiter = new QFilter("chequestatus", "!=", "0");
        Map<Object, Integer> map = new HashMap<>();
        DataSet allDS = QueryServiceHelper.queryDataSet("ChequePurchListPlugin-getAllUsedAmount", "cdm_cheque_purch", "id,billno,batchno,chequestatus", new QFilter[]{batchFiter, fiter}, null);
        // Groups the filtered records by batch and counts them. The count for each batch is read
        // back below under the "chequestatus" column name.
        allDS = allDS.select(new String[]{"batchno", "chequestatus"}).groupBy(new String[]{"batchno"}).count("chequestatus").finish();

        for (Row row : allDS) {
            map.put(row.getString("batchno"), row.getInteger("chequestatus"));
        }
        allDS.close();
        return map;
    }

    /**
     * 由于一个批次，对应多个单据数量，这里筛选出对应批次的某一个单据，并排除其他单据。
     */
    private List<Object> getAllFirstNoBills() {
        List<Object> list = new ArrayList<>();

        // Queries every purchase record ordered by bill number, then keeps the minimum id per
        // batch. For example, records 5, 7 and 9 in one batch reduce to 5.
        DataSet allDS = QueryServiceHelper.queryDataSet("ChequePurchListPlugin-getAllFirstNoBills", "cdm_cheque_purch", "id,billno,batchno", null, "billno");
        allDS = allDS.select(new String[]{"id", "batchno"}).groupBy(new String[]{"batchno"}).min("id").finish();

        for (Iterator<Row> rows = allDS.iterator(); rows.hasNext(); ) {
            Row row = rows.next();
            list.add(row.get("id"));
        }
        allDS.close();
        return list;
    }
}

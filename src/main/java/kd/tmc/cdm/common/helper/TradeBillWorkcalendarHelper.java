/*
 * Working-calendar days of the trade bills: when a draft falls due on a day off (Saturday or
 * Sunday), it is paid on the next working day, and the days in between count for interest.
 */
package kd.tmc.cdm.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TradeBillWorkcalendarHelper {

    /** The days from the expiry date to the next working day of the company, 0 when it is one. */
    public static Integer getDiffDayForWorkcalendar(Date expireDate, DynamicObject company) {
        if (expireDate == null) {
            return 0;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(expireDate);
        int days = 0;
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    /** The whole bill's discount days: those of the latest expiry among its drafts and the picked list rows, if any. */
    public static Integer getDiscountDayScountentryOff(IDataModel model, Object selectedRows) {
        Date maxDate = null;
        for (DynamicObject entry : (DynamicObjectCollection)model.getEntryEntity("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            maxDate = later(maxDate, draft == null ? null : draft.getDate("draftbillexpiredate"));
        }
        if (selectedRows != null) {
            for (DynamicObject draft : QueryServiceHelper.query("cdm_draftbillf7", "id,draftbillexpiredate",
                    new QFilter[]{new QFilter("id", "in", ((ListSelectedRowCollection)selectedRows).getPrimaryKeyValues())})) {
                maxDate = later(maxDate, draft.getDate("draftbillexpiredate"));
            }
        }
        return getDiffDayForWorkcalendar(maxDate, (DynamicObject)model.getValue("company"));
    }

    /** A discount row's days: those of its draft's expiry in the draft company's calendar. */
    public static Integer buildDraftBillDyForDisDays(DynamicObject draftBill) {
        return getDiffDayForWorkcalendar(draftBill.getDate("draftbillexpiredate"), draftBill.getDynamicObject("company"));
    }

    private static Date later(Date a, Date b) {
        return a == null || b != null && b.after(a) ? b : a;
    }
}

/*
 * Discount interest of one bill: its number, the sub-bill range ("0" for a whole bill) and
 * the interest as a decimal string.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;

public class EleBillDiscountCalDetail implements Serializable {
    private String noteNo;
    private String startNo;
    private String endNo;
    private String recInt;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getRecInt() {
        return recInt;
    }

    public void setRecInt(String recInt) {
        this.recInt = recInt;
    }
}

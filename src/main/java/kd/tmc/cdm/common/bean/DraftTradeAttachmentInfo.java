/*
 * One electronic attachment of a draft row: the file and the invoice it holds. Dates are
 * yyyyMMdd and amounts decimal strings, both "" when not given.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;

/**
 * A field never set stays null, which is not the same as the "" that marks a value not given, so
 * code reading an attachment has to handle both.
 */
public class DraftTradeAttachmentInfo implements Serializable {
    private Long id;
    /**
     * isFile holds its flag as text, not as a boolean, and nothing here limits which strings it
     * may take.
     */
    private String isFile;
    private String fileUrl;
    private String fileName;
    private String fileType;
    /**
     * The invoice fields are all strings, so invcAmt keeps its decimal text exactly as given, with
     * no rounding, and invcDate stays a yyyyMMdd string until a caller parses it; new
     * BigDecimal("") throws NumberFormatException, so check for "" before turning invcAmt into a
     * number.
     */
    private String invcNo;
    private String invcCode;
    private String invcChkNo;
    private String invcDate;
    private String invcAmt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIsFile() {
        return isFile;
    }

    public void setIsFile(String isFile) {
        this.isFile = isFile;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getInvcNo() {
        return invcNo;
    }

    public void setInvcNo(String invcNo) {
        this.invcNo = invcNo;
    }

    public String getInvcCode() {
        return invcCode;
    }

    public void setInvcCode(String invcCode) {
        this.invcCode = invcCode;
    }

    public String getInvcChkNo() {
        return invcChkNo;
    }

    public void setInvcChkNo(String invcChkNo) {
        this.invcChkNo = invcChkNo;
    }

    public String getInvcDate() {
        return invcDate;
    }

    public void setInvcDate(String invcDate) {
        this.invcDate = invcDate;
    }

    public String getInvcAmt() {
        return invcAmt;
    }

    public void setInvcAmt(String invcAmt) {
        this.invcAmt = invcAmt;
    }
}

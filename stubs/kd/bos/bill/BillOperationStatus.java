/* Stand-in for the platform's bill form status. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, SUBMIT, AUDIT
}

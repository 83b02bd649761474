/* Replacement for the maker's bill edit plugin base: the platform's bill plugin, as its subclasses use it. */
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractTmcBillEdit extends AbstractBillPlugIn {
}

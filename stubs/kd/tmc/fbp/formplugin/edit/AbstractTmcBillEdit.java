/*
 * Replacement for the maker's bill edit plugin base: the platform's bill plugin, as its subclasses
 * use it. It listens to the bill's main toolbar so their item-click handlers are reached, and lets
 * them register their controls' listeners in initControlEvi.
 */
package kd.tmc.fbp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractTmcBillEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        initControlEvi();
    }

    protected void initControlEvi() {
    }
}

/*
 * Removes all attachmententry rows when the needelecattachment field is changed to false; changes
 * to every other field are ignored here.
 */
package kd.tmc.cdm.formplugin.payablebill;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 应付票据-电子附件
 */
public class PayableBillEleAttachmentEdit extends AbstractEleAttachmentEdit {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("needelecattachment".equals(name)) {
			Boolean needElecAttachment = (Boolean)getModel().getValue("needelecattachment");
			if(!needElecAttachment)
				getModel().deleteEntryData("attachmententry");
		}
		
	}

}

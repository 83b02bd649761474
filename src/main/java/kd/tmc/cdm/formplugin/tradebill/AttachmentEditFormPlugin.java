/*
 * Lets a user edit the electronic-attachment rows of a draft trade bill in a child form and hand
 * them back to the form that opened it. On creation it copies the bill fields passed in the show
 * parameters and rebuilds the attachmententry rows from a JSON-serialised
 * DraftTradeAttachmentEntryInfo. After the confirm operation runs, it reads the rows back and
 * builds a new DraftTradeAttachmentEntryInfo with resolved file paths. It returns that, the
 * needsync flag and the attachment ids to the parent view. Invoice dates travel as yyyyMMdd
 * strings and amounts as decimal strings in both directions.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.cdm.common.bean.DraftTradeAttachmentEntryInfo;
import kd.tmc.cdm.common.bean.DraftTradeAttachmentInfo;
import kd.tmc.cdm.formplugin.payablebill.AbstractEleAttachmentEdit;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AttachmentEditFormPlugin extends AbstractEleAttachmentEdit {

	private static final String OP_CONFIRM = "confirm";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter sp = this.getView().getFormShowParameter();

		Map<String, Object> customParams = sp.getCustomParams();

		getModel().setValue("draftbill", customParams.get("draftbill"));
		getModel().setValue("billamt", customParams.get("billamt"));
		getModel().setValue("billstatus", customParams.get("billstatus"));
		getModel().setValue("currency", customParams.get("currency"));

		String elecAttachmentInfoTag = (String) customParams.get("elecattachmentinfo_tag");

		// Without the tag the entry grid is left as created; with it, one row is added per
		// attachment in the serialised list.
		if (EmptyUtil.isNoEmpty(elecAttachmentInfoTag)) {
			DraftTradeAttachmentEntryInfo fileInfos = SerializationUtils.fromJsonString(elecAttachmentInfoTag, DraftTradeAttachmentEntryInfo.class);
			DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("attachmententry");

			List<DraftTradeAttachmentInfo> info = fileInfos.getInfo();

			// Each pass appends one row and then writes its cells by rowindex, so the grid rows
			// keep the order of the info list.
			for (int rowindex = 0; rowindex < info.size(); rowindex++) {
				entryEntity.addNew();
				DraftTradeAttachmentInfo fileInfo = info.get(rowindex);
				getModel().setValue("attach", fileInfo.getId(), rowindex);
				getModel().setValue("filetype", fileInfo.getFileType(), rowindex);
				getModel().setValue("invcno", fileInfo.getInvcNo(), rowindex);
				getModel().setValue("invccode", fileInfo.getInvcCode(), rowindex);
				getModel().setValue("invcchkno", fileInfo.getInvcChkNo(), rowindex);
				// Blank dates or amounts become empty cells; a non-blank amount such as "1000.50"
				// becomes a BigDecimal of 1000.50, and a date string is parsed with the same
				// yyyyMMdd pattern used when the rows are sent back.
				getModel().setValue("invcdate", EmptyUtil.isNoEmpty(fileInfo.getInvcDate()) ? DateUtils.stringToDate(fileInfo.getInvcDate(), "yyyyMMdd") : null, rowindex);
				getModel().setValue("invcamt", EmptyUtil.isNoEmpty(fileInfo.getInvcAmt()) ? new BigDecimal(fileInfo.getInvcAmt()) : null, rowindex);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		// Only the confirm operation returns data to the parent; every other operation gets the
		// inherited handling alone.
		if (opKey.equals(OP_CONFIRM)) {
			confimAndReturnData();
		}
	}

	/**
	 * Rows without an attachment are skipped, so attachIds and the serialised info list can be
	 * shorter than the grid but stay aligned with each other. Each attachment's stored url is
	 * turned into a real path through the attachment file service before it is sent back.
	 */
	private void confimAndReturnData() {

		Map<String, Object> returnValue = new HashMap<>(16);
		DynamicObjectCollection attachEntry = getModel().getEntryEntity("attachmententry");

		DraftTradeAttachmentEntryInfo attachmentEntryInfo = new DraftTradeAttachmentEntryInfo();
		// 附件信息
		List<DraftTradeAttachmentInfo> fileInfos = new ArrayList<>(attachEntry.size());
		// 附件id
		List<Long> attachIds = new ArrayList<>(attachEntry.size());
		// 遍历循环
		for (DynamicObject row : attachEntry) {
			DynamicObject attach = row.getDynamicObject("attach");

			if (EmptyUtil.isEmpty(attach)) {
				continue;
			}

			long attachId = attach.getLong("id");
			attachIds.add(attachId);
			DraftTradeAttachmentInfo info = new DraftTradeAttachmentInfo();

			String url = attach.getString("url");
			String filename = attach.getString("name");
			FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
			String realPath = attachmentFileService.getFileServiceExt().getRealPath(url);

			// Every returned entry is marked as a file with "1".
			info.setIsFile("1");
			info.setId(attachId);
			info.setFileUrl(realPath);
			info.setFileName(filename);
			info.setFileType(row.getString("filetype"));
			info.setInvcNo(row.getString("invcno"));
			info.setInvcCode(row.getString("invccode"));
			// Empty amounts and dates are sent as empty strings rather than null, matching the
			// blank check applied when the rows were loaded.
			info.setInvcAmt(EmptyUtil.isEmpty(row.getBigDecimal("invcamt")) ? "" : row.getBigDecimal("invcamt").toString());
			info.setInvcDate(EmptyUtil.isEmpty(row.getDate("invcdate")) ? "" : DateUtils.formatString(row.getDate("invcdate"), "yyyyMMdd"));
			info.setInvcChkNo(row.getString("invcchkno"));

			fileInfos.add(info);
		}

		attachmentEntryInfo.setInfo(fileInfos);

		// 界面的同步标记
		Boolean needsync = (Boolean) getModel().getValue("needsync");
		// 返回给父页面的附件信息
		returnValue.put("fileInfos", SerializationUtils.toJsonString(attachmentEntryInfo));

		// needsync is passed as the Boolean read from the model, without conversion.
		returnValue.put("needsync", needsync);
		returnValue.put("attachIds", attachIds);
		this.getView().returnDataToParent(returnValue);
	}

}

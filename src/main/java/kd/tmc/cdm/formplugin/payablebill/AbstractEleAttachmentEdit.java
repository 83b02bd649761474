/*
 * Manages an attachment entry grid on a bill form, where each attachmententry row points to an
 * attachment record through its attach field. The rename and upload operations open modal dialogs,
 * while preview and download act on the focused row directly. The dialogs report back through
 * closedCallBack under the action ids rename and attachupload. Those handlers rename the stored
 * file, or bring the grid rows into line with the id set returned by AttachmentUploadPlugin.
 * packageData hides and locks operation-column buttons per row, based on bill status, on whether
 * the row has an attachment, and on whether its type can be previewed.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.tmc.prop.fbd.AttachTypePanelProp;
import kd.bos.ext.tmc.utils.commitToBe.enums.BillStatusEnum;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class AbstractEleAttachmentEdit extends AbstractTmcBillEdit {

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("attachmententry");
        // Registered in initialize so that the button rules in packageData run every time grid
        // rows are packaged for display.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        // Acts after the operation has run; any key other than these four is ignored.
        switch (opKey) {
            case  "rename":
                showAttachRenameForm();
                break;
            case "preview":
                previewFile();
                break;
            case "download":
                downloadFile();
                break;
            case  "attachupload" :
                showAttachUploadForm();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        IFormView view = this.getView();
        Object returnDataObject = evt.getReturnData();
        switch (actionId) {
            case "rename":
                if (null != returnDataObject) {
                    // The map is read with the same keys that showAttachRenameForm sends. The
                    // suffix is appended back to the edited name, e.g. input "report" with suffix
                    // ".pdf" renames the file to "report.pdf". Only the attachname cell of that
                    // row is refreshed.
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    String fileName = (String) customParams.get("inputtext");
                    String suffix = (String) customParams.get("fileSuffix");
                    int rowIndex = (int) customParams.get("rowIndex");
                    AttachmentFieldServiceHelper.rename((String) customParams.get("uid"), fileName + suffix);
                    // The row's attachment in the model keeps the name it was loaded with, so it
                    // takes the new name too before the cell is refreshed.
                    this.getModel().getEntryRowEntity("attachmententry", rowIndex).getDynamicObject("attach").set("name", fileName + suffix);
                    view.updateView("attachname", rowIndex);
                }
                break;
            case "attachupload":
                if (null != returnDataObject) {
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    // dataids holds the full set of ids chosen in the upload form, not only the
                    // new ones.
                    Set<Long> returnDataIds = (Set<Long>) customParams.get("dataids");

                    DynamicObjectCollection attachEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("attachmententry");//原始的

                    // Rows without an attachment are skipped, so they never count as present.
                    Set<Long> nowDataIds =  attachEntry.stream().filter(row -> EmptyUtil.isNoEmpty(row.getDynamicObject("attach")))
                            .map(row -> row.getDynamicObject("attach").getLong("id")).collect(Collectors.toSet());

                    // The two set differences drive the change. With grid ids {1,2} and returned
                    // ids {2,3}, id 3 is added and id 1 is removed. When the grid has no
                    // attachments, every returned id is added and nothing is removed.
                    Set<Long> needAddSet = new HashSet<>(returnDataIds);
                    Set<Long> needRemoveSet = new HashSet<>(nowDataIds);
                    if (EmptyUtil.isNoEmpty(nowDataIds)) {
                        needAddSet.removeAll(nowDataIds);
                        needRemoveSet.removeAll(returnDataIds);
                    }

                    //删除
                    if (EmptyUtil.isNoEmpty(needRemoveSet)) {
                        // Only rows whose attachment id is in the removal set go; rows without an
                        // attachment stay.
                        attachEntry.removeIf(row -> EmptyUtil.isNoEmpty(row.getDynamicObject("attach"))
                                && needRemoveSet.contains(row.getDynamicObject("attach").getLong("id")));
                    }

                    //增行

                    DynamicObjectType entryObjectType = attachEntry.getDynamicObjectType();
                    // The size is taken after removal, so new rows are appended right after the
                    // remaining ones.
                    int rowindex = attachEntry.size();
                    for (Long dataId : needAddSet){
                        DynamicObject newEntry = new DynamicObject(entryObjectType);
                        // The empty row is inserted first so that setValue has a row at this index
                        // to write the attachment id into.
                        attachEntry.add(rowindex, newEntry);
                        getModel().setValue("attach" , dataId , rowindex);
                        rowindex++;
                    }

                    // One refresh after all removals and additions.
                    view.updateView("attachmententry");
                }
                break;
        }
    }

    /**
     * Handles only the operationcolumnap column, and only items whose keys are in
     * ENTRY_OP_COLUMN_KEY. Three rules each hide and lock an item. When the bill status is not
     * SAVE, any item outside ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY is hidden. On a row with no
     * attachment, every item except deleteattach is hidden. Preview is hidden when the attachment
     * type is not in SUPPORT_PREVIEW_TYPE. Nothing is ever re-shown, so any matching rule hides
     * the item.
     */
    protected void packageData(PackageDataEvent pkEvent) {
        DynamicObject data = (DynamicObject) pkEvent.getRowData();
        Object source = pkEvent.getSource();
        if (source instanceof OperationColumn) {
            String key = ((OperationColumn) source).getKey();
            List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
            if ("operationcolumnap".equals(key)) {
                for(OperationColItem operationColItem : operationColItems){
                    String opKey = operationColItem.getOperationKey();
                    if (AttachTypePanelProp.ENTRY_OP_COLUMN_KEY.contains(opKey)){
                        IDataModel parentModel = this.getModel();
                        String status = (String)parentModel.getValue("billstatus");
                        if (!AttachTypePanelProp.ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY.contains(opKey) &&  !StringUtils.equals(status, BillStatusEnum.SAVE.getValue())){
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                        DynamicObject attachBase =data.getDynamicObject("attach");
                        if (EmptyUtil.isEmpty(attachBase) && !"deleteattach".equals(opKey)){
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                        if ("preview".equals(opKey) && (EmptyUtil.isEmpty(attachBase) || !AttachTypePanelProp.SUPPORT_PREVIEW_TYPE.contains(attachBase.getString("type")))){
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    }
                }

            }
        }
    }

    /* 功能方法*/

    private void showAttachRenameForm() {
        // Acts on the focused row; the name is split at its last dot so the dialog edits only the
        // part before the suffix.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("attachmententry");
        DynamicObject currentRowEntity = this.getModel().getEntryRowEntity("attachmententry",rowIndex);
        DynamicObject attachBase = currentRowEntity.getDynamicObject("attach");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_attach_text_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("rowIndex",rowIndex);
        //切割名称和后缀
        String fileName = attachBase.getString("name");
        // For example, "a.b.pdf" gives the name "a.b" and the suffix ".pdf"; a name without a dot
        // gives the whole name and an empty suffix, so an unchanged name is restored exactly in
        // the callback.
        String name = fileName.contains(".") ? fileName.substring(0 , fileName.lastIndexOf(".")) : fileName ;
        String suffix = fileName .contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "" ;

        customParams.put("inputtext", name);
        customParams.put("fileSuffix", suffix);
        customParams.put("uid", attachBase.getString("uid"));
        parameter.setCaption(ResManager.loadKDString("重命名", "AbstractEleAttachmentEdit_0", "tmc-cdm-formplugin"));
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, "rename"));
        this.getView().showForm(parameter);
    }

    private void showAttachUploadForm(){
        DynamicObjectCollection attachEntry = this.getModel().getEntryEntity("attachmententry");
        // Ids of the records already attached; AttachmentUploadPlugin loads this list into its
        // attachment field.
        List<Long> dataIds = attachEntry.stream()
                .filter( row -> EmptyUtil.isNoEmpty(row.getDynamicObject("attach")))
                .map(row -> row.getDynamicObject("attach").getLong("id")).collect(Collectors.toList());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cdm_arrachmentupload");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Sent under dataIds; the dialog returns its result under a different key, dataids.
        parameter.getCustomParams().put("dataIds", dataIds);
        parameter.setCloseCallBack(new CloseCallBack(this, "attachupload"));
        this.getView().showForm(parameter);

    }

    private void previewFile() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("attachmententry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("attachmententry",rowIndex);
        DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");

        // A row without an attachment does nothing; packageData already hides preview on such
        // rows.
        if (EmptyUtil.isNoEmpty(attachBase)) {
            this.getView().previewAttachment(AttachTypeHelper.getInstance().getFileInfo(attachBase));
        }
    }


    private void downloadFile() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("attachmententry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("attachmententry",rowIndex);
        DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
        if (EmptyUtil.isNoEmpty(attachBase)) {
            String fileName = attachBase.getString("name");
            // The file name is appended, URL-encoded, as a query parameter to the download URL built
            // from the stored url.
            String url = UrlService.getAttachmentDownloadUrl(attachBase.getString("url")) + "&fileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
            this.getView().download(url);
        }
    }
}

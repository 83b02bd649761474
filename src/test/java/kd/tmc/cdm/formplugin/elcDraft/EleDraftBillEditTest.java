/*
 * Exercises the electronic draft forms around a sign deal: the endorsement back-info dialog, the
 * deal bill's amount and status labels, rejection dialogs, follow-up operations, the status-change
 * bill and the pre-query dialog. Every run shares one data file and user. Dialogs opened by an
 * operation are finished with a close command that carries their return data. Stored records are
 * dumped afterwards to check what was written.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class EleDraftBillEditTest {
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/elcdraft.json\nuser 100 1\n" + String.join("\n", lines));
    }

    @Test
    void backInfoFillsFromTheSignDealOrStaysBlank() {
        // Bill 501's endorsements come newest first: Nov 02 before Oct 01. The unknown id 999
        // leaves the bill number blank and the entry without rows.
        assertEquals(List.of(
                "show: ticketstatus=recite billno=ED501 connchannel=ICBC preholdername=Holder amount=123456.78",
                "backinfoentry[0]: endorsedate=Mon Nov 02 00:00:00 UTC 2026 endorser=B endorsee=C",
                "backinfoentry[1]: endorsedate=Thu Oct 01 00:00:00 UTC 2026 endorser=A endorsee=B",
                "show: billno=", "backinfoentry: no rows"),
                run("open cdm_electronic_backinfo new eleBillId=501", "show ticketstatus billno connchannel preholdername amount backinfoentry",
                        "open cdm_electronic_backinfo new eleBillId=999", "show billno backinfoentry"));
    }

    @Test
    void dealBillShowsAmountDigitsStatusAndSortsEndorsements() {
        // Amount 123456.78 is spelled out in capitals and split into one label per digit: cent 8,
        // unit 6, hundred-thousand 1. The label just above the highest digit, million, holds ¥,
        // and higher labels stay blank. Bill 502 likewise puts ¥ at hundred above its ten digit 5.
        // The orderdesc toolbar item puts seq 2 first. Each bill shows its own currency text.
        // After 1000000000 is saved, the spelled amount ends with 整, cent shows 0 and
        // tenBillionLabel shows 1.
        assertEquals(List.of(
                "show: labelamount=壹拾贰万叁仟肆佰伍拾陆元柒角捌分 centLabel=8 unitLabel=6 hundredThousandLabel=1 millionLabel=¥"
                        + " tenMillionLabel= notecirstatuslabel=已背书 currencytext=人民币",
                "entryentity[0]: seq=2 indexnum=2 endorsedate=2026-11-02 endorser=B endorsee=C",
                "entryentity[1]: seq=1 indexnum=1 endorsedate=2026-10-01 endorser=A endorsee=B",
                "show: tenLabel=5 hundredLabel=¥ notecirstatuslabel=已承兑-可流通 subrangelabel=0-0 currencytext=RMB",
                "show: labelamount=壹拾亿元整 centLabel=0 tenBillionLabel=1"),
                run("open cdm_electronic_sign_deal 501", "show currencytext labelamount centLabel unitLabel hundredThousandLabel"
                        + " millionLabel tenMillionLabel notecirstatuslabel", "item orderdesc entrytoolbarap", "show entryentity",
                        "open cdm_electronic_sign_deal 502", "show currencytext tenLabel hundredLabel notecirstatuslabel subrangelabel",
                        "set amount 1000000000", "op save", "open cdm_electronic_sign_deal 502", "show labelamount centLabel tenBillionLabel"));
    }

    @Test
    void rejectOpensTheDialogThenReceivesOrStoresTheOfflineRejection() {
        // notesigninreject opens the reject dialog; closing it with an opinion runs receiveop on
        // 501. offlinereject instead stores the opinion as remark. It also sets tradetype,
        // operator 100, bank_fail and an offline-reject bank message, and marks receivable 601
        // failing. Once signopinion is cleared, notesigninreject is refused by the
        // system-parameter check. The filter drops record 502's dump.
        assertEquals(List.of(
                "op: notesigninreject [501]",
                "showform: cdm_electronic_reject status=ADDNEW showtype=Modal callback=notesigninreject",
                "close: cdm_electronic_reject", "op: receiveop [501] ishasright=true opType=notesigninreject", "success: 操作成功",
                "op: offlinereject [501]",
                "showform: cdm_electronic_reject status=ADDNEW showtype=Modal callback=offlinereject",
                "close: cdm_electronic_reject", "success: 操作成功。",
                "cdm_electronic_sign_deal 501: remark=lost tradetype=notesigninreject signalorrefuseoper=100 ebstatus=bank_fail bankmsg=Zhang 离线拒收",
                "cdm_receivablebill 601: draftbilltranstatus=failing",
                "op: notesigninreject [501]", "error: 系统参数控制只有在签收通知单据拒收时才能拒收票据。"),
                run("open cdm_electronic_sign_deal 501", "op notesigninreject", "close {\"rejectOpinion\":\"wrong payee\"}",
                        "op offlinereject", "close {\"rejectOpinion\":\"lost\"}",
                        "store cdm_electronic_sign_deal remark tradetype ebstatus bankmsg signalorrefuseoper",
                        "store cdm_receivablebill draftbilltranstatus", "set signopinion", "op notesigninreject")
                        .stream().filter(line -> !line.startsWith("cdm_electronic_sign_deal 502")).toList());
    }

    @Test
    void followUpOperationsOpenTheirForms() {
        // Contract and back-info dialogs receive bill id 501. viewmodifyrecord lists change bills
        // for source 501 with company 1, and track-down lists receivable 601. Bill 502 already has
        // unaudited change bill 702, so modifyebstatus asks to confirm and then opens 702. That
        // form shows the risk tip and disables row 0's finish date. On a new, unsaved deal,
        // backinfo runs with no id and opens nothing.
        assertEquals(List.of(
                "showform: cdm_electcontract status=ADDNEW showtype=Modal params={\"billId\":501}", "op: viewcontract [501]",
                "op: backinfo [501]", "showform: cdm_electronic_backinfo status=ADDNEW showtype=Modal params={\"eleBillId\":501}",
                "close: cdm_electronic_backinfo",
                "op: viewmodifyrecord [501]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_ebstatuschange filter=entryentity.billsourceid = 501 params={\"srcbillcompanyid\":\"1\"}",
                "op: signdealtrackdown [501]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_receivablebill filter=id in [601]"
                        + " params={\"bos_call_source_type\":\"botp_track\"}",
                "op: modifyebstatus [502]", "confirm: 所选票据已有未审核的变更单，是否打开该单据？ [existChangeBillConfirm]",
                "showform: cdm_ebstatuschange status=ADDNEW showtype=MainNewTabPage pk=702",
                "tip: 风险提示：\r操作状态变更前，务必与银行确认票据最终的状态。\r电票操作状态只能修改一次，修改成功后不能撤销，请慎重。",
                "enable: bizfinishdate[0] false", "show: billno=SC702", "op: backinfo []"),
                run("open cdm_electronic_sign_deal 501", "op viewcontract", "op backinfo", "close", "op viewmodifyrecord",
                        "op signdealtrackdown",
                        "open cdm_electronic_sign_deal 502", "op modifyebstatus", "confirm yes", "show billno",
                        "open cdm_electronic_sign_deal new", "op backinfo"));
    }

    @Test
    void statusChangeBillTakesTheSourceBillsAndCopiesTheFirstRowDown() {
        // Opening from 501 passes the source id list and type, takes company 1, and copies draft
        // number, range and ticket status into row 0. In bill 701, only row 0's finish date is
        // enabled. Setting afterticketstatus on row 0 also fills row 1, while reason and finish
        // date stay per row. Each row's own reason and finish date are kept.
        assertEquals(List.of(
                "op: modifyebstatus [501]",
                "showform: cdm_ebstatuschange status=ADDNEW showtype=MainNewTabPage params={\"sourceIdList\":[501],\"sourcetype\":\"cdm_electronic_sign_deal\"}",
                "tip: 风险提示：\r操作状态变更前，务必与银行确认票据最终的状态。\r电票操作状态只能修改一次，修改成功后不能撤销，请慎重。",
                "enable: bizfinishdate[0] false", "show: company=1",
                "entryentity[0]: billsourceid=501 draftno=ED501 subrange=1-100 rptype= bankmsg= tradetype= ebstatus= ticketstatus=recite"
                        + " notestatus= cirstatus= afterebstatus= afterticketstatus= afternotestatus= aftercirstatus= bizfinishdate= reason=",
                "enable: bizfinishdate[0] true", "enable: bizfinishdate[1] false",
                "entryentity[0]: billsourceid=501 draftno=ED501 subrange= rptype= bankmsg= tradetype= ebstatus= ticketstatus= notestatus="
                        + " cirstatus= afterebstatus=bank_success afterticketstatus=recite afternotestatus= aftercirstatus= bizfinishdate= reason=bank confirmed",
                "entryentity[1]: billsourceid=502 draftno=ED502 subrange= rptype= bankmsg= tradetype= ebstatus= ticketstatus= notestatus="
                        + " cirstatus= afterebstatus= afterticketstatus=recite afternotestatus= aftercirstatus= bizfinishdate=2026-12-01 reason=kept"),
                run("open cdm_electronic_sign_deal 501", "op modifyebstatus", "show company entryentity",
                        "open cdm_ebstatuschange 701", "set reason \"bank confirmed\" 0", "set afterticketstatus recite 0", "set bizfinishdate 2026-12-01 1",
                        "show entryentity"));
    }

    @Test
    void preQueryDialogNarrowsItsPickersChecksAndReturnsTheKeys() {
        // The dialog defaults company 1, channel 1 and account 41. The account picker is narrowed
        // to company, bank category, bank interface and the ecd function. Choosing company 2
        // clears the account. OK then tips for the missing account, or for the company once that
        // is cleared. Without a company the account picker errors and is cancelled. With
        // everything filled, OK returns the four keys and closes. A cleared channel blocks the
        // account picker, and OK tips for it.
        assertEquals(List.of(
                "show: company=1 directconnchannel=1 defaultaccount=41 interfacetype=",
                "f7 company: id in [1, 2] -> 1 Head, 2 East",
                "f7 defaultaccount: id in [41] and company = 1 and bank.bank_cate.id = 1 and issetbankinterface = 1"
                        + " and bebankfunc like %ecd% -> 41 A41",
                "f7 company: id in [1, 2] -> 1 Head, 2 East", "show: company=2 defaultaccount=",
                "tip: 请填写票据账户!", "tip: 请填写资金组织!", "error: 请先选择资金组织", "f7 defaultaccount: cancelled",
                "return: {\"directconnchannel\":1,\"defaultaccount\":41,\"interfacetype\":\"new\",\"company\":1}",
                "close: cdm_pre_elecbill_query", "error: 请先选择直联渠道", "f7 defaultaccount: cancelled",
                "tip: 请填写直联渠道!"),
                run("open cdm_pre_elecbill_query new", "show", "f7 company", "f7 defaultaccount", "f7 company 2",
                        "show company defaultaccount", "click btnok", "set company", "click btnok", "f7 defaultaccount",
                        "set company 1", "set defaultaccount 41", "set interfacetype new", "click btnok",
                        "open cdm_pre_elecbill_query new", "set directconnchannel", "f7 defaultaccount", "click btnok"));
    }

    @Test
    void rejectOfACompanyWithoutStoredParametersReadsTheSignNoticeCheckAsOff() {
        // Company 3 has no stored parameters, so the reject goes through even with signopinion
        // cleared.
        assertEquals(List.of("op: notesigninreject [501]",
                "showform: cdm_electronic_reject status=ADDNEW showtype=Modal callback=notesigninreject",
                "close: cdm_electronic_reject", "op: receiveop [501] ishasright=true opType=notesigninreject", "success: 操作成功"),
                run("open cdm_electronic_sign_deal 501", "set company 3", "set signopinion", "op notesigninreject",
                        "close {\"rejectOpinion\":\"wrong payee\"}"));
    }
}

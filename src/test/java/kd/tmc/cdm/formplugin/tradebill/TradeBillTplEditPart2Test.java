/*
 * Drives the trade bill edit form on its own fixture, covering counterpart bank data, interest and
 * discount recomputation, sub-bill splits, deposit deduction, refunds, credit limit picking and
 * toolbar operations. Each script opens a bill by id or as new, then sets fields, clicks fields,
 * picks from lookup dialogs and shows fields. Two helpers shape the output. The from helper keeps
 * the lines from a given line on, for checks that include layout lines. The shown helper drops
 * layout lines, for checks of content only.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillTplEditPart2Test {
    /**
     * Every script of this class loads this fixture first.
     */
    private static final String DATA = "data src/test/resources/tpledit2.json";

    /** The printed lines from the first one given on. */
    private static List<String> from(String first, String... script) {
        List<String> lines = FormHost.run(DATA + "\n" + String.join("\n", script));
        // When the line is missing, indexOf gives -1 and max turns it into 0, so the whole output
        // is returned and the failed comparison shows all of it.
        return lines.subList(Math.max(0, lines.indexOf(first)), lines.size());
    }

    /** The printed lines but the layout ones (visible, enable, must-input, combo items). */
    private static List<String> shown(String... script) {
        // Layout lines are those beginning with visible:, enable:, mustinput: or combo:. Any other
        // line, including failures, is kept.
        return FormHost.run(DATA + "\n" + String.join("\n", script)).stream()
                .filter(line -> !line.matches("(visible|enable|mustinput|combo): .*")).collect(Collectors.toList());
    }

    @Test
    void endorseePledgeeAndInterestPayerBankDataComeFromTheirTypeAndTheBankListPicked() {
        // Supplier 61 as endorsee fills the account, account name and bank from one of its bank
        // rows. Clicking the account opens that supplier's bank list with callback payerBank, and
        // picking row 611 replaces all three. With payee type other, the click only asks for the
        // account to be typed.
        assertEquals(List.of("show: beendorsortext=Supplier A bankacct=7002 oppaccname=Sup A main bank=42",
                "showform: bos_listf7 status=ADDNEW showtype=Modal list=bd_supplier filter=id = 61 callback=payerBank",
                "close: bos_listf7", "show: bankacct=7001 oppaccname=Sup A old bank=41", "tip: 请手动填写被背书人银行账号"),
                shown("open cdm_drafttradebill 301", "set beendorsor 61", "show bankacct bank oppaccname beendorsortext",
                        "click bankacct", "pick 61:611", "show bankacct bank oppaccname", "set payeetypetext other", "click bankacct"));
        // The endorsee picker filters on fisbankroll = 1 and passes orgFuncId 08. Picking org 1
        // fills account 6222001 together with its bank code. Clicking the account then lists the
        // company's account banks that are in normal status.
        assertEquals(List.of("f7 beendorsor: fisbankroll = 1 -> 1 Head params={\"orgFuncId\":\"08\"}",
                "show: bankacct=6222001 bankcode=Bank B bills oppaccname=Head bank=42",
                "showform: bos_listf7 status=ADDNEW showtype=Modal list=bd_accountbanks filter=company = 1 and (acctstatus = normal) callback=payerBank"),
                shown("open cdm_drafttradebill 303", "f7 beendorsor 1", "show bankacct bank bankcode oppaccname", "click bankacct"));
        // Choosing supplier as pledgee type shows the base and account fields, hides the text
        // fields and makes the account and open bank required. The fill and pick then work as for
        // the endorsee, with callback pledgeBank and the open bank number added.
        assertEquals(List.of("visible: pledgeebase true", "visible: pledgeeaccount true", "visible: pledgeetext false",
                "visible: pledgeeaccounttext false", "mustinput: pledgeeaccount true", "mustinput: pledgeeaccounttext false",
                "mustinput: pledgeeopenbank true",
                "show: beendorsortext=Sup A main pledgeetext=Supplier A pledgeeaccount=7002 pledgeeopenbanknumber=103200 pledgeeopenbank=42",
                "showform: bos_listf7 status=ADDNEW showtype=Modal list=bd_supplier filter=id = 61 callback=pledgeBank",
                "close: bos_listf7",
                "show: beendorsortext=Sup A old pledgeeaccount=7001 pledgeeopenbanknumber=102100 pledgeeopenbank=41"),
                from("visible: pledgeebase true", "open cdm_drafttradebill 302", "set pledgeetype bd_supplier",
                        "set pledgeebase 61", "show pledgeetext pledgeeaccount beendorsortext pledgeeopenbank pledgeeopenbanknumber",
                        "click pledgeeaccount", "pick 61:611",
                        "show pledgeeaccount beendorsortext pledgeeopenbank pledgeeopenbanknumber"));
        // Switching the pledgee type to other clears the account text that was typed before.
        assertEquals(List.of("show: pledgeeaccounttext="), from("show: pledgeeaccounttext=", "open cdm_drafttradebill 302",
                "set pledgeeaccounttext 8001", "set pledgeetype other", "show pledgeeaccounttext"));
        // On bill 312 the interest account cannot be chosen before a payer is set. Once payer 61
        // is set, the account and bank are filled, and picking row 611 replaces them.
        assertEquals(List.of("tip: 请先选择付息方。",
                "show: payinterbankaccount=7002 payerofinterestname=Supplier A payinteropenbank=42",
                "showform: bos_listf7 status=ADDNEW showtype=Modal list=bd_supplier filter=id = 61 callback=agreepayinterest",
                "close: bos_listf7", "show: payinterbankaccount=7001 payinteropenbank=41"),
                shown("open cdm_drafttradebill 312", "click payinterbankaccount", "set payerofinterest 61",
                        "show payerofinterestname payinterbankaccount payinteropenbank", "click payinterbankaccount",
                        "pick 61:611", "show payinterbankaccount payinteropenbank"));
        // The pledgee and interest payer pickers use the same filter and parameter as the endorsee
        // picker.
        assertEquals(List.of("f7 pledgeebase: fisbankroll = 1 -> 1 Head params={\"orgFuncId\":\"08\"}",
                "f7 payerofinterest: fisbankroll = 1 -> 1 Head params={\"orgFuncId\":\"08\"}"),
                shown("open cdm_drafttradebill 304", "f7 pledgeebase", "open cdm_drafttradebill 313", "f7 payerofinterest"));
    }

    @Test
    void discountAndPayInterestRecomputeInterestAndCheckTheAgreedRateAndFee() {
        // On bill 310, setting rate 3.6 gives interest 62, and discamt 9938 plus 62 is 10000. An
        // agreed rate of 0 falls outside the range above 0 up to 100 and is refused. A fee of
        // 20000 is more than the total and is refused. A fee of 38 is deducted as well, 9938 minus
        // 38 is 9900, and the agreed rate shows 100.
        assertEquals(List.of("show: discamt=9938 discount_interest=62 alldiscountinterest=62 roughly_interest=62 discount_days=2",
                "tip: 协议付息比例范围为大于0小于等于100", "tip: 手续费金额不能超过合计金额。",
                "show: discamt=9900 poundage=38 agreerate=100"),
                from("show: discamt=9938 discount_interest=62 alldiscountinterest=62 roughly_interest=62 discount_days=2",
                        "open cdm_drafttradebill 310", "set rate 3.6",
                        "show discount_days roughly_interest discount_interest alldiscountinterest discamt",
                        "set agreerate 0", "set poundage 20000", "set poundage 38", "show agreerate poundage discamt"));
        // On bill 311, ticking iseditdiscountentry moves the days into one entry row (2 days on
        // the row, 0 on the header) with no payer share. Unticking turns the required flags off,
        // removes the row and restores 2 days on the header, and the amounts do not change.
        assertEquals(List.of("show: discamt=9938 discount_interest=62 roughly_interest=62 discount_days=0",
                "discountentry[0]: dis_selectbillid=201 dis_subamount=10000 dis_days=2 dis_rate=0 dis_interestday=360"
                        + " dis_roughlyinterest=62 dis_interest=62 dis_discamt=9938 dis_payinterestamount=0"
                        + " dis_payinterest_bank=0 dis_owninterest_bank=0",
                "mustinput: agreerate false", "mustinput: payinterestamount false", "mustinput: dis_payinterestamount false",
                "show: discamt=9938 discount_interest=62 roughly_interest=62 discount_days=2", "discountentry: no rows"),
                from("show: discamt=9938 discount_interest=62 roughly_interest=62 discount_days=0",
                        "open cdm_drafttradebill 311", "set iseditdiscountentry true",
                        "show discount_days roughly_interest discount_interest discamt discountentry",
                        "set iseditdiscountentry false", "show discount_days roughly_interest discount_interest discamt discountentry"));
        // On bill 312 the interest of 60 splits into 24 for the payer and 36 own. Only the own
        // part is deducted: 9964 plus 36 is 10000. A trade date after the draft's maturity is
        // refused with a tip.
        assertEquals(List.of("show: discamt=9964 payinterestamount=24 discount_interest=36 alldiscountinterest=60",
                "tip: 交易日期不能晚于票据到期日。"),
                shown("open cdm_drafttradebill 312", "set rate 3.6",
                        "show payinterestamount discount_interest alldiscountinterest discamt", "set bizdate 2027-04-01"));
    }

    @Test
    void aNewBillsPickersFollowThePartyAndTradeTypesChosenAfterItOpened() {
        // On a new bill, each picker follows the trade type and party type chosen after opening.
        // Discount asks for the credit limit but cancels the picker with one error naming the
        // missing amount, payee and currency. Tip lines that start with tips: are removed before
        // the comparison.
        assertEquals(List.of("f7 beendorsor: fisbankroll = 1 -> 1 Head params={\"orgFuncId\":\"08\"}",
                "f7 pledgeebase: fisbankroll = 1 -> 1 Head params={\"orgFuncId\":\"08\"}",
                "error: 交易金额不能为空。收款主体不能为空。币别不能为空。", "f7 creditlimited: cancelled"),
                shown("open cdm_drafttradebill new", "set tradetype endorse", "set payeetypetext bos_org", "f7 beendorsor",
                        "set tradetype pledge", "set pledgeetype bos_org", "f7 pledgeebase", "set tradetype discount",
                        "f7 creditlimited").stream().filter(line -> !line.startsWith("tips:")).collect(Collectors.toList()));
    }

    @Test
    void aSplitDraftGivesTwoSubRowsWhoseLastAmountMovesTheRanges() {
        // The first row as the pick lays it out, expected again after the equal split restores it.
        String first = "subentrys[0]: e_draftbill=204 e_subdraftbillstatus=registered e_billamt=10000 e_oldstatus=registered"
                + " e_transtatus= e_subbillendflag=100 e_subbillstartflag=2 e_subbillquantity=99 e_subbillsrange=2-100 e_subbillamount=9900";
        String second = "subentrys[1]: e_draftbill=204 e_subdraftbillstatus=registered e_billamt=10000 e_oldstatus=registered"
                + " e_transtatus= e_subbillendflag=1 e_subbillstartflag=1 e_subbillquantity=1 e_subbillsrange=1-1 e_subbillamount=100";
        // Draft 204 of 10000 splits into two rows. The last row covers unit 1 with 100, and the
        // first covers units 2 to 100, 99 units worth 9900, so each unit is worth 100 here. An
        // amount of 20000 is refused with the allowed range up to 9900. Setting 300 on the last
        // row makes it units 1 to 3, and the first row becomes units 4 to 100, 97 units worth
        // 9700. The equal split disables the amount and restores both original rows.
        assertEquals(List.of("show: amount=10000 draftcount=2", first, second,
                "error: 子票包金额修改范围在 0.01 ~ 9900.00之间。",
                "subentrys[0]: e_draftbill=204 e_subdraftbillstatus=registered e_billamt=10000 e_oldstatus=registered"
                        + " e_transtatus= e_subbillendflag=100 e_subbillstartflag=4 e_subbillquantity=97 e_subbillsrange=4-100 e_subbillamount=9700",
                "subentrys[1]: e_draftbill=204 e_subdraftbillstatus=registered e_billamt=10000 e_oldstatus=registered"
                        + " e_transtatus= e_subbillendflag=3 e_subbillstartflag=1 e_subbillquantity=3 e_subbillsrange=1-3 e_subbillamount=300",
                "enable: e_subbillamount[0] false", "show: amount=0.01 draftcount=2", first, second),
                from("show: amount=10000 draftcount=2", "open cdm_drafttradebill 320", "op selectdraft", "pick 204",
                        "show amount draftcount subentrys", "set e_subbillamount 20000 1", "set e_subbillamount 300 1",
                        "show subentrys", "set isequalsplit true", "show amount draftcount subentrys"));
        // The slice skips the first three content lines. Adding a row makes three drafts and
        // deleting one makes two again. A further delete throws, because at least two split drafts
        // must remain, and the failure line carries that exception.
        assertEquals(List.of("op: newsubentry [320]", "show: draftcount=3", "op: deletesubentry [320]", "show: draftcount=2",
                "failed: op deletesubentry: kd.bos.exception.KDBizException: 拆分票据列表内的至少保留两张已拆分票据"),
                shown("open cdm_drafttradebill 320", "op selectdraft", "pick 204", "op newsubentry", "show draftcount",
                        "op deletesubentry", "show draftcount", "op deletesubentry").subList(3, 8));
    }

    @Test
    void payoffDeductsThePayableBillsDepositsWithTheirInterest() {
        // On bill 330, ticking depositdeduct fills a row for deposit 501 with 3000 deducted and
        // interest 13.5, for a total of 3013.5. A deduction of 6000 is more than the remaining
        // 5000 and is refused. A deduction of 2000 gets interest 9, the same 0.45 percent as 13.5
        // on 3000, for a total of 2009. Unticking removes the row and sets the total to 0.
        assertEquals(List.of("enable: dinterestamount[0] true", "mustinput: dpdeductamount true", "show: deductamount=3013.5",
                "depositentry[0]: guarantway=deposit dpbillno=501 dpremainamount=5000 dpdeductamount=3000 dinterestamount=13.5"
                        + " dpsource=gm dpbillnos=D205; dpbillnos_tag=D205;",
                "error: 抵扣保证金金额应大于0且小于等于保证金剩余金额。", "enable: dinterestamount[0] true", "show: deductamount=2009",
                "depositentry[0]: guarantway=deposit dpbillno=501 dpremainamount=5000 dpdeductamount=2000 dinterestamount=9"
                        + " dpsource=gm dpbillnos=D205; dpbillnos_tag=D205;",
                "mustinput: dpdeductamount false", "show: deductamount=0", "depositentry: no rows"),
                from("enable: dinterestamount[0] true", "open cdm_drafttradebill 330", "set depositdeduct true",
                        "show deductamount depositentry", "set dpdeductamount 6000 0", "set dpdeductamount 2000 0",
                        "show deductamount depositentry", "set depositdeduct false", "show deductamount depositentry"));
    }

    @Test
    void refundTakesTheNewestPaymentOfItsDraftAndNeedsItsRpType() {
        // After layout lines are dropped, exactly two lines remain: bill 340's payment row and the
        // refusal on bill 341.
        List<String> lines = shown("open cdm_drafttradebill 340", "show paybillentry", "open cdm_drafttradebill 341", "op selectdraft");
        assertEquals(2, lines.size(), lines.toString());
        // The row is checked by its start, a few middle fields and its end; the fields between
        // them are not compared.
        assertTrue(lines.get(0).startsWith("paybillentry[0]: payorgname=Head paybillno=FK601 paybillstatus=D paypriority= paybizdate=2027-01-02 ")
                && lines.get(0).contains(" payactpayamt=8000 paycurrency=1 ") && lines.get(0).contains(" paypayeename=Supplier A ")
                && lines.get(0).contains(" paycreatetime=2027-01-02 ") && lines.get(0).endsWith(" paybillid=601"), lines.get(0));
        // Bill 341 cannot pick a draft before a receive/pay type is set.
        assertEquals("tip: 请先选择收付类型", lines.get(1));
    }

    @Test
    void creditLimitPickerTakesTheBillsUsageAndOnlyALimitOfTheBillsAmount() {
        // The parameters that the limit picker receives for bill 350: the bill's number, amount,
        // currency, dates, org, finance org and credit type, with a maximum equal to the bill's
        // amount.
        String picker = "f7 creditlimited: null -> 81 Limit A params={\"KEY_F7PARAM\":{\"billNo\":\"TB350\",\"bizAmt\":10000,"
                + "\"creditTypeId\":71,\"creditVariety\":\"E-bank acceptance\",\"currencyId\":1,\"endDate\":\"2027-03-06\","
                + "\"entityName\":\"cdm_drafttradebill\",\"finOrgId\":31,\"maxAmt\":10000,\"orgId\":1,\"pkId\":350,\"startDate\":\"2027-01-04\"}}";
        // A pick whose real amount is 9000 is refused because it must equal the total of 10000.
        // The same picker then accepts 10000 and fills the limit, currency and credit amount.
        // Clearing the limit empties both fields and sets the credit amount to 0.
        assertEquals(List.of(picker, "tip: 占用授信额度必须和票据合计金额相同，请重新占用授信。", picker,
                "show: creditlimited=81 creditcurrency=1 amount=10000 amountofcredit=10000",
                "show: creditlimited= creditcurrency= amountofcredit=0"),
                from(picker, "open cdm_drafttradebill 350",
                        "f7 creditlimited {\"creditLimitId\":81,\"realBizAmt\":9000,\"targetCurrencyId\":1,\"exchangeAmt\":9000}",
                        "f7 creditlimited {\"creditLimitId\":81,\"realBizAmt\":10000,\"targetCurrencyId\":1,\"exchangeAmt\":10000}",
                        "show creditlimited amount creditcurrency amountofcredit", "set creditlimited",
                        "show creditlimited creditcurrency amountofcredit"));
        // Bill 351 already holds limit 81. Picking again without a payee gives an error and
        // cancels the picker.
        assertEquals(List.of("show: creditlimited=81 creditcurrency=1 amountofcredit=10000", "error: 收款主体不能为空。",
                "f7 creditlimited: cancelled"),
                from("show: creditlimited=81 creditcurrency=1 amountofcredit=10000", "open cdm_drafttradebill 351",
                        "show creditlimited creditcurrency amountofcredit", "f7 creditlimited"));
        // A new discount bill with company, draft type, currency, payee and amount set, but no
        // draft picked, still reaches the picker, which offers limit 81 as the last line.
        List<String> noDraft = shown("open cdm_drafttradebill new", "set tradetype discount", "set company 1", "set drafttype 10",
                "set currency 1", "set recbody 31", "set amount 10000", "f7 creditlimited");
        assertTrue(noDraft.get(noDraft.size() - 1).startsWith("f7 creditlimited: null -> 81 Limit A"), noDraft.toString());
    }

    @Test
    void operationsConfirmTheirChecksAndTheToolbarCompletesOrReturnsTheBill() {
        // Bill 364 is saved after its stored data changes and is refused. Bill 360 submits after a
        // yes to the interest-mismatch confirm and becomes B, but a fail-back is refused because
        // it is not audited. On 361 the finish date dialog returns a date that is saved and shown.
        // After a yes to the voucher confirm the bill is unaudited to A, so completion is refused.
        // Bill 362 completes directly, and bill 363's fail-back saves with discountfailback=true.
        assertEquals(List.of("error: 当前数据已被更改或删除，请退出重新编辑。",
                "confirm: 实付贴现利息与贴现试算结果不一致，是否继续？ [CONFIRM_SUBMIT_CALLBACK]", "show: billstatus=B",
                "tip: 不是已审核的业务处理单不允许进行贴现失败打回。",
                "showform: cdm_bizfinishdate status=ADDNEW showtype=Modal params={\"bizdate\":1799020800000} callback=cdm_bizfinishdate_back",
                "close: cdm_bizfinishdate", "op: drawbillsave [361]", "success: 操作成功", "show: bizfinishdate=2027-01-10",
                "confirm: 单据“TB361”已经生成凭证，是否继续反审核？ [CONFIRM_UNAUDITBILLTRADE_CALLBACK]", "show: billstatus=A",
                "tip: 单据状态只有已审核状态才允许确认完成",
                "op: drawbillsave [362]", "success: 操作成功", "op: drawbillsave [363] discountfailback=true", "success: 操作成功"),
                shown("open cdm_drafttradebill 364", "data src/test/resources/tpledit2-changed.json", "op save",
                        "open cdm_drafttradebill 360", "op submit", "confirm yes",
                        "show billstatus", "item discountfailback", "open cdm_drafttradebill 361", "item bar_drawbill", "close {\"finishdate\":\"2027-01-10\"}",
                        "show bizfinishdate",
                        "item bar_unaudit", "confirm yes", "show billstatus", "item bar_drawbill", "open cdm_drafttradebill 362",
                        "item bar_drawbill", "open cdm_drafttradebill 363", "item discountfailback"));
        // Bill 365 comes from a signed electronic draft. After yes the date form opens, and
        // closing it without a date prints nothing further, because shown keeps every non-layout
        // line. Bill 366 is refused because its trade status is neither empty nor failed.
        assertEquals(List.of("confirm: 已选票据\"D206\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？ [CONFIRM_DRAWBILL_ELE_SOURCE_CALLBACK]",
                "showform: cdm_bizfinishdate status=ADDNEW showtype=Modal params={\"bizdate\":1799020800000} callback=cdm_bizfinishdate_back",
                "close: cdm_bizfinishdate", "tip: 票据交易状态为空或交易失败才允许确认完成"),
                shown("open cdm_drafttradebill 365", "item bar_drawbill", "confirm yes", "close", "open cdm_drafttradebill 366",
                        "item bar_drawbill"));
        // Two new discount bills are submitted, the second with a draft type set. Only failure
        // lines are kept, so the check is that neither submit throws, whatever messages they
        // print.
        assertEquals(List.of(), shown("open cdm_drafttradebill new", "set tradetype discount", "op submit",
                "open cdm_drafttradebill new", "set tradetype discount", "set drafttype 10", "op submit")
                .stream().filter(line -> line.startsWith("failed")).collect(Collectors.toList()));
    }
}

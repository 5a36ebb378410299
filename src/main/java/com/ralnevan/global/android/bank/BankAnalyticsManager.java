/*
 * Keeps the state of one store visit: its id, the bank flag, the replay flag and an optional JSON
 * payload. Each report call becomes an AnalyticsEvent sent through the SDK's event reporter.
 * Nearly every report method passes a fixed event name and alternating name/value pairs to report,
 * which adds the visit fields and skips null values. startVisit and setPayloadJson change what
 * later events carry, never earlier ones, and sending failures are logged, never thrown.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the bank's events to the analytics session. An event is named by its report method
 * without "report", upper-cased (reportIapShowFail: "IAPSHOWFAIL"); its payload holds the arguments
 * under their lower-cased names, with the store visit id ("storvisitid"), whether it comes from the
 * coin bank rather than a debit ("bank"), the replay flag ("replay") and the JSON last given to
 * setPayloadJson ("payload"). It travels as an intent extra, so it keeps only strings and flags.
 */
public class BankAnalyticsManager implements IBankAnalyticsManager {
    private static final long serialVersionUID = 1L;

    /**
     * isBank and replay are fixed for the manager's life and go into every payload.
     */
    private final boolean isBank;
    private final boolean replay;
    /**
     * Replaced by startVisit; null leaves storvisitid out of every payload, because report adds it
     * with putOpt.
     */
    private String storVisitId;
    /**
     * Held as text and parsed anew in each report, so every event gets its own JSONObject and a
     * later setPayloadJson never alters an event already sent.
     */
    private String payloadJson;

    /** Starts a new store visit. */
    public BankAnalyticsManager(boolean isBank, boolean replay) {
        // A fresh random UUID names the new visit.
        this(isBank, UUID.randomUUID().toString(), replay);
    }

    /** Goes on with the store visit of that id, as decoded from a purchase's payload. */
    public BankAnalyticsManager(boolean isBank, String storVisitId, boolean replay) {
        this.isBank = isBank;
        this.storVisitId = storVisitId;
        this.replay = replay;
    }

    /**
     * start and stop carry no arguments, so their payload holds only the visit fields.
     */
    @Override
    public void start() {
        report("START");
    }

    @Override
    public void stop() {
        report("STOP");
    }

    @Override
    public void startVisit() {
        // Only events reported after this call carry the new id; the previous id is not kept.
        storVisitId = UUID.randomUUID().toString();
    }

    /**
     * A null json clears the payload, so later events have no payload field.
     */
    @Override
    public void setPayloadJson(JSONObject json) {
        payloadJson = json == null ? null : json.toString();
    }

    /**
     * Balance passes this id to the network handler, so a balance request belongs to the same
     * visit.
     */
    @Override
    public String getStorVisitId() {
        return storVisitId;
    }

    /**
     * The same flag is also written into every payload by report.
     */
    @Override
    public boolean isReplay() {
        return replay;
    }

    /**
     * Like every report without arguments, this payload holds only storvisitid, bank, replay and,
     * when set, payload.
     */
    @Override
    public void reportBankBalanceButtonClick() {
        report("BANKBALANCEBUTTONCLICK");
    }

    @Override
    public void reportBankRalnevanHomeBankClick() {
        report("BANKRALNEVANHOMEBANKCLICK");
    }

    @Override
    public void reportBankNeedMobaDlgShow() {
        report("BANKNEEDMOBADLGSHOW");
    }

    @Override
    public void reportBankNeedMobaSentToBank() {
        report("BANKNEEDMOBASENTTOBANK");
    }

    @Override
    public void reportIapShow() {
        report("IAPSHOW");
    }

    /**
     * putOpt drops null values, so reportIapShowFail(null) sends IAPSHOWFAIL with no reason field.
     */
    @Override
    public void reportIapShowFail(String reason) {
        report("IAPSHOWFAIL", "reason", reason);
    }

    @Override
    public void reportIapClose() {
        report("IAPCLOSE");
    }

    /**
     * Only the item's SKU is recorded; a null item leaves the item field out.
     */
    @Override
    public void reportIapInterest(BankCreditItem item) {
        report("IAPINTEREST", "item", sku(item));
    }

    @Override
    public void reportIapIntentShow() {
        report("IAPINTENTSHOW");
    }

    @Override
    public void reportIapIntentShowFail(String reason) {
        report("IAPINTENTSHOWFAIL", "reason", reason);
    }

    @Override
    public void reportIapIntentOk(BankCreditItem item) {
        report("IAPINTENTOK", "item", sku(item));
    }

    @Override
    public void reportIapIntentCncl(BankCreditItem item) {
        report("IAPINTENTCNCL", "item", sku(item));
    }

    /**
     * IAPSUCCESS and IAPFAIL record the same SKU field, so both outcomes for one item can be
     * matched by item and visit id.
     */
    @Override
    public void reportIapSuccess(BankCreditItem item) {
        report("IAPSUCCESS", "item", sku(item));
    }

    @Override
    public void reportIapFail(BankCreditItem item) {
        report("IAPFAIL", "item", sku(item));
    }

    /**
     * date() turns the order time into local-time text, year-month-day and then
     * hours:minutes:seconds; orderid is left out when null.
     */
    @Override
    public void reportNgIabReceived(String orderId, Date orderTS) {
        report("NGIABRECEIVED", "orderid", orderId, "orderts", date(orderTS));
    }

    /**
     * The message is kept verbatim; NGNILRECEIPT and NGNILRECEIPT2 differ only in the event name.
     */
    @Override
    public void reportNgNilReceipt(String message) {
        report("NGNILRECEIPT", "message", message);
    }

    @Override
    public void reportNgNilReceipt2(String message) {
        report("NGNILRECEIPT2", "message", message);
    }

    @Override
    public void reportMobaReceivedTxn() {
        report("MOBARECEIVEDTXN");
    }

    @Override
    public void reportMobaForwardedTxn() {
        report("MOBAFORWARDEDTXN");
    }

    @Override
    public void reportMobaForwardedTxnOk() {
        report("MOBAFORWARDEDTXNOK");
    }

    @Override
    public void reportMobaCreditFailed(String message) {
        report("MOBACREDITFAILED", "message", message);
    }

    @Override
    public void reportMobaRetryTxn2() {
        report("MOBARETRYTXN2");
    }

    @Override
    public void reportMobaForwardedTxn2() {
        report("MOBAFORWARDEDTXN2");
    }

    @Override
    public void reportMobaIap2Ok() {
        report("MOBAIAP2OK");
    }

    @Override
    public void reportMobaIap2Failed(String message) {
        report("MOBAIAP2FAILED", "message", message);
    }

    /**
     * Goes straight to send with a MobaIabAckValid event instead of through report, so this method
     * adds no visit, bank, replay or payload fields itself.
     */
    @Override
    public void reportMobaIabAckValid(String orderId, Date orderTS) {
        send(new MobaIabAckValid(orderId, orderTS));
    }

    /**
     * Unlike the valid acknowledgement above, this one goes through report and gets the visit
     * fields and the formatted order time.
     */
    @Override
    public void reportMobaIabAckInvalid(String orderId, Date orderTS) {
        report("MOBAIABACKINVALID", "orderid", orderId, "orderts", date(orderTS));
    }

    @Override
    public void reportMobaNilReceipt(String message) {
        report("MOBANILRECEIPT", "message", message);
    }

    @Override
    public void reportMobaNilReceipt2(String message) {
        report("MOBANILRECEIPT2", "message", message);
    }

    @Override
    public void reportMobaNilReceipt3(String message) {
        report("MOBANILRECEIPT3", "message", message);
    }

    /**
     * Four string fields, each optional: a null cost, for example, leaves the other three plus the
     * visit fields.
     */
    @Override
    public void reportMobaIapIntentOk(String provider, String id, String currency, String cost) {
        report("MOBAIAPINTENTOK", "provider", provider, "id", id, "currency", currency, "cost", cost);
    }

    @Override
    public void reportMobaIapIntentCncl(String provider, String id, String currency, String cost) {
        report("MOBAIAPINTENTCNCL", "provider", provider, "id", id, "currency", currency, "cost", cost);
    }

    @Override
    public void reportOpenTransactionOk(String userId, String currencyId) {
        report("OPENTRANSACTIONOK", "userid", userId, "currencyid", currencyId);
    }

    @Override
    public void reportAuthorizeTransactionOk(String transactionId, String type) {
        report("AUTHORIZETRANSACTIONOK", "transactionid", transactionId, "type", type);
    }

    @Override
    public void reportCancelTransactionOk(String transactionId, String reason) {
        report("CANCELTRANSACTIONOK", "transactionid", transactionId, "reason", reason);
    }

    @Override
    public void reportCloseTransactionOk(String userId, String currencyId) {
        report("CLOSETRANSACTIONOK", "userid", userId, "currencyid", currencyId);
    }

    @Override
    public void reportContinueTransactionOk(String transactionId, String type) {
        report("CONTINUETRANSACTIONOK", "transactionid", transactionId, "type", type);
    }

    /**
     * The item goes in as the JSON object from toJsonObject, not as a string; bItem must not be
     * null, because toJsonObject is called on it before report runs.
     */
    @Override
    public void reportCreateTransactionLocked(String userId, BillingItem bItem, String type) {
        report("CREATETRANSACTIONLOCKED", "userid", userId, "item", bItem.toJsonObject(), "type", type);
    }

    @Override
    public void reportCreateTransactionOk(String userId, String currencyId) {
        report("CREATETRANSACTIONOK", "userid", userId, "currencyid", currencyId);
    }

    /**
     * The fail variants add a reason to the same user and currency fields as the matching Ok
     * event.
     */
    @Override
    public void reportOpenTransactionFail(String userId, String currencyId, String reason) {
        report("OPENTRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportAuthorizeTransactionFail(String userId, String currencyId, String reason) {
        report("AUTHORIZETRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportCancelTransactionFail(String userId, String currencyId, String reason) {
        report("CANCELTRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportCloseTransactionFail(String userId, String currencyId, String reason) {
        report("CLOSETRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportContinueTransactionLocked(String paramStr) {
        report("CONTINUETRANSACTIONLOCKED", "paramstr", paramStr);
    }

    @Override
    public void reportContinueTransactionFail(String userId, String currencyId, String reason) {
        report("CONTINUETRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportCreateTransactionFail(String userId, String currencyId, String reason) {
        report("CREATETRANSACTIONFAIL", "userid", userId, "currencyid", currencyId, "reason", reason);
    }

    @Override
    public void reportContinueTransactionCancel(String userId, String reason) {
        report("CONTINUETRANSACTIONCANCEL", "userid", userId, "reason", reason);
    }

    @Override
    public void reportCreateTransactionCancel(String userId, String reason) {
        report("CREATETRANSACTIONCANCEL", "userid", userId, "reason", reason);
    }

    /**
     * Three request and notification fields, each dropped when null.
     */
    @Override
    public void reportIapPurchState(String requestId, String notificationId, String state) {
        report("IAPPURCHSTATE", "requestid", requestId, "notificationid", notificationId, "state", state);
    }

    @Override
    public void reportIapPurchStateBlgSvc(String requestId) {
        report("IAPPURCHSTATEBLGSVC", "requestid", requestId);
    }

    @Override
    public void reportIapPurchStateRspHndlrOk(String requestId) {
        report("IAPPURCHSTATERSPHNDLROK", "requestid", requestId);
    }

    @Override
    public void reportIapPurchStateRspHndlrFail(String requestId) {
        report("IAPPURCHSTATERSPHNDLRFAIL", "requestid", requestId);
    }

    @Override
    public void reportIapNotify(String requestId) {
        report("IAPNOTIFY", "requestid", requestId);
    }

    @Override
    public void reportIapNotifyBlgSvc(String notificationId) {
        report("IAPNOTIFYBLGSVC", "notificationid", notificationId);
    }

    /**
     * Both values stay JSON numbers rather than text: requestId 42 and responseCode 0 give
     * "requestid":42 and "responsecode":0.
     */
    @Override
    public void reportIapRespCode(long requestId, int responseCode) {
        report("IAPRESPCODE", "requestid", requestId, "responsecode", responseCode);
    }

    @Override
    public void reportIapRespCodeBlgSvc() {
        report("IAPRESPCODEBLGSVC");
    }

    @Override
    public void reportIapRespCodeRspHndlrOk() {
        report("IAPRESPCODERSPHNDLROK");
    }

    @Override
    public void reportIapRespCodeRspHndlrFail(String reason) {
        report("IAPRESPCODERSPHNDLRFAIL", "reason", reason);
    }

    @Override
    public void reportIapCheckBlg() {
        report("IAPCHECKBLG");
    }

    @Override
    public void reportIapCheckBlgRspHndlrOk() {
        report("IAPCHECKBLGRSPHNDLROK");
    }

    @Override
    public void reportIapCheckBlgRspHndlrFail(String reason) {
        report("IAPCHECKBLGRSPHNDLRFAIL", "reason", reason);
    }

    @Override
    public void reportIapReqPurch(String productId) {
        report("IAPREQPURCH", "productid", productId);
    }

    @Override
    public void reportIapReqPurchGooglFail(String productId) {
        report("IAPREQPURCHGOOGLFAIL", "productid", productId);
    }

    @Override
    public void reportIapReqPurchRspHndlrOk() {
        report("IAPREQPURCHRSPHNDLROK");
    }

    @Override
    public void reportIapReqPurchRspHndlrFail(String requestId) {
        report("IAPREQPURCHRSPHNDLRFAIL", "requestid", requestId);
    }

    /**
     * The And2 Pre and Post pairs carry free-text notes only on failure.
     */
    @Override
    public void reportIapReqPurchAnd2PostOk() {
        report("IAPREQPURCHAND2POSTOK");
    }

    @Override
    public void reportIapReqPurchAnd2PostFail(String notes) {
        report("IAPREQPURCHAND2POSTFAIL", "notes", notes);
    }

    @Override
    public void reportIapReqPurchAnd2PreOk() {
        report("IAPREQPURCHAND2PREOK");
    }

    @Override
    public void reportIapReqPurchAnd2PreFail(String notes) {
        report("IAPREQPURCHAND2PREFAIL", "notes", notes);
    }

    /**
     * The long request id is stored as a number, not as text.
     */
    @Override
    public void reportIapReqPurchGooglOk(long requestId) {
        report("IAPREQPURCHGOOGLOK", "requestid", requestId);
    }

    /**
     * Uses the same number-valued requestid as IAPREQPURCHGOOGLOK, so events about one request
     * share that value.
     */
    @Override
    public void reportIapConfReq(long requestId) {
        report("IAPCONFREQ", "requestid", requestId);
    }

    @Override
    public void reportIapPurchInfo(long requestId) {
        report("IAPPURCHINFO", "requestid", requestId);
    }

    @Override
    public void reportIapRestoreTrans(long requestId) {
        report("IAPRESTORETRANS", "requestid", requestId);
    }

    /**
     * namesAndValues must alternate a String name and its value, with names at even indexes. Each
     * value is added with putOpt, so a null value is skipped and a repeated name keeps its last
     * value. The fixed fields go in first, so an argument named like one of them overwrites it.
     * report("IAPSHOWFAIL", "reason", "busy") on a bank visit with replay false and no payload set
     * gives storvisitid, "bank":true, "replay":false and "reason":"busy".
     */
    private void report(String name, Object... namesAndValues) {
        try {
            JSONObject payload = new JSONObject().putOpt("storvisitid", storVisitId).put("bank", isBank)
                    .put("replay", replay).putOpt("payload", payloadJson == null ? null : new JSONObject(payloadJson));
            for (int i = 0; i < namesAndValues.length; i += 2) {
                payload.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            send(new AnalyticsEvent(name, payload));
        } catch (JSONException e) {
            Logger.error("BankAnalyticsManager", "Error creating JSONObject", e);
        }
    }

    /** A failed report is only logged: it never stops a purchase or a debit. */
    private static void send(AnalyticsEvent event) {
        try {
            // The reporter is fetched from the SDK on every call; the manager never holds it.
            Ralnevan.__private.getEventReporter().report(event);
        } catch (IEventReporter.EventReportException e) {
            Logger.warn("BankAnalyticsManager", "Event could not be recorded.", e);
        }
    }

    private static String sku(BankCreditItem item) {
        return item == null ? null : item.getSku();
    }

    /**
     * %tF gives the date as year-month-day, and %<tT reuses the same argument for the time, in the
     * default time zone; Locale.US keeps ASCII digits on any device.
     */
    private static String date(Date date) {
        return String.format(Locale.US, "%tF %<tT", date);
    }
}

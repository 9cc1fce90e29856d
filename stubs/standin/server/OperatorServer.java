/*
 * Stand-in for the bus operator's ISO 8583 host, the server that the terminal settings (ip, port) point at.
 * A loopback TCP server: one request per connection, [2-byte length][message] frames of at most 4096 bytes,
 * unpacked and packed with the project's own Iso8385Util, answered by message type + processing code from the
 * request and the state kept here (terminals and their issued work keys, operators, limits, loads, sales,
 * settlement totals, registration orders, QR payments, the files it hands out). Not a rebuild of the real host.
 */
package standin.server;

import com.alrato.iso8583.Iso8385Util;
import com.alrato.iso8583.entity.ST_ISO8583;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.card.CardCrypto;
import standin.card.Terminal;

public class OperatorServer {

    /** 3DES master key (hex) that encrypts the work key of tag 9FE1; runs and tests set RunParamsManager.workKeyValue to it. */
    public static final String MASTER_KEY = "6A1F3B9C07E2D45881C6F0A9374B2E5D";

    /** Default data the stand-in starts with. */
    public static final String TERMINAL_1 = "10000001", TERMINAL_2 = "10000002";
    public static final String OPERATOR = "1001", OPERATOR_PASSWORD = "123456";
    public static final String EMPLOYEE_CARD = "3100000000000001";

    /** Versions (yyyyMMddHHmmss) of what the host publishes in the 9FE0 block. */
    static final String APP_VERSION = "20250526000000", FILE_VERSION = "20250101000000";

    // ---- state ----
    private final Map<String, String> terminals = new HashMap<>();         // terminal -> menu status ('1' a menu entry shown)
    private final Map<String, byte[]> workKeys = new HashMap<>();          // terminal -> issued work key
    private final Map<String, String> operators = new HashMap<>();         // account -> password
    private final Map<String, String> signedOperator = new HashMap<>();    // terminal -> operator account
    private final Map<String, String> employees = new LinkedHashMap<>();   // card number -> name
    private final Map<String, Totals> totals = new HashMap<>();            // terminal -> unsettled totals
    private final Map<String, Integer> pendingLoads = new HashMap<>();     // card/serial of a MAC2 -> amount
    private final List<Sale> sales = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();             // card number -> registration order
    private final Map<String, String[]> qrPayments = new HashMap<>();      // ref1 -> {status, amount}
    private final List<String> checkReports = new ArrayList<>();
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private final List<String[]> lines = new ArrayList<>();                // {code, name}
    private final Map<String, String> stationFiles = new HashMap<>(), fareFiles = new HashMap<>();
    private final List<String[]> vehicles = new ArrayList<>();             // {busNo, busShortNo, busName, terminal on board}
    private String cashPrices = "500;1000;1500";
    private String busVersion = "20250101";
    /** Limits in cents: merchant's available money, one load, all loads of a terminal between settlements, card balance. */
    private int merchantMoney = 1000000, singleLimit = 50000, totalLimit = 200000, cardMaxBalance = 100000;

    private ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();

    static final class Totals {
        int loadCount, loadAmount, saleCount, saleAmount;
        final Set<String> keys = new HashSet<>();
    }

    static final class Sale {
        String terminal, serial, line, vehicle, card, time, type, ticket;
        int amount, station, down, direction, checks;
        String lastCheck;
    }

    static final class Order {
        String orderNo, type;
        int amount, status;
    }

    /** A refusal: the code goes into field 39. */
    static final class Refusal extends Exception {
        final String code;

        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    public OperatorServer() {
        terminals.put(TERMINAL_1, "1111111111111111");
        terminals.put(TERMINAL_2, "1011111111111111"); // ticket sale switched off
        operators.put(OPERATOR, OPERATOR_PASSWORD);
        employees.put(EMPLOYEE_CARD, "Driver 1");
        lines.add(new String[]{"0000000101", "Line 101"});
        lines.add(new String[]{"0000000102", "Line 102"});
        stationFiles.put("0000000101", stationFile("0000000101", "North Gate", "Market", "Hospital", "Library", "Stadium", "Terminus"));
        stationFiles.put("0000000102", stationFile("0000000102", "Harbour", "Old Town", "University"));
        fareFiles.put("0000000101", fareFile(6, 100));
        fareFiles.put("0000000102", fareFile(3, 150));
        for (int i = 1; i <= 3; i++) {
            vehicles.add(new String[]{"B000000" + i, "" + i, "Bus " + i, i == 1 ? TERMINAL_1 : i == 2 ? TERMINAL_2 : ""});
        }
        messages.put(0x00, "Approved");
        messages.put(0x12, "Transaction not supported");
        messages.put(0x20, "Merchant funds insufficient");
        messages.put(0x25, "No such record");
        messages.put(0x30, "Format error");
        messages.put(0x41, "Card reported lost");
        messages.put(0x55, "Wrong password");
        messages.put(0x56, "Operator account stopped");
        messages.put(0x61, "Amount over the limit");
        messages.put(0x62, "Card status abnormal");
        messages.put(0x95, "Settlement totals disagree");
        messages.put(0x97, "Terminal not registered");
    }

    // ---- what a run or a test sets up ----

    /** Cash ticket prices in cents, ';'-separated, handed out with an employee card sign (1005). */
    public synchronized void setCashPrices(String pricesInCents) {
        cashPrices = pricesInCents;
    }

    public synchronized void setLimits(int merchantMoney, int singleLoad, int totalLoads, int cardMaxBalance) {
        this.merchantMoney = merchantMoney;
        this.singleLimit = singleLoad;
        this.totalLimit = totalLoads;
        this.cardMaxBalance = cardMaxBalance;
    }

    /** A card registration order waiting for the card (status 0 open, 1 loaded). */
    public synchronized void addRegistrationOrder(String cardNo, String orderNo, int amountCents, String type) {
        Order o = new Order();
        o.orderNo = orderNo;
        o.amount = amountCents;
        o.type = type;
        orders.put(cardNo.toLowerCase(Locale.ROOT), o);
    }

    /** Status of the registration order of a card (0 open, 1 loaded), -1 when it has none. */
    public synchronized int registrationOrderStatus(String cardNo) {
        Order o = orders.get(cardNo.toLowerCase(Locale.ROOT));
        return o == null ? -1 : o.status;
    }

    /** The bank's side of a QR payment: the payer pays the order with this ref1; false when there is no open one. */
    public synchronized boolean payQr(String ref1) {
        String[] p = qrPayments.get(ref1);
        if (p == null || !"01".equals(p[0])) {
            return false;
        }
        p[0] = "00";
        return true;
    }

    /** Total of the sales uploaded by a terminal and not yet settled, in cents. */
    public synchronized int unsettledSales(String terminalId) {
        return totals(terminalId).saleAmount;
    }

    public synchronized int unsettledLoads(String terminalId) {
        return totals(terminalId).loadAmount;
    }

    public synchronized List<String> checkReports() {
        return new ArrayList<>(checkReports);
    }

    // ---- transport ----

    /** Listens on 127.0.0.1 at port (0 = a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ServerSocket ss = serverSocket;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(10000);
                    serve(s);
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), a client that went away, or a frame that is no ISO 8583 message
                }
            }
        }, "operator-server");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        int len = in.readUnsignedShort();
        if (len + 2 > 4096) {
            return;
        }
        byte[] frame = new byte[len + 2];
        frame[0] = (byte) (len >> 8);
        frame[1] = (byte) len;
        in.readFully(frame, 2, len);
        byte[] reply = answer(frame);
        OutputStream out = s.getOutputStream();
        out.write(reply);
        out.flush();
    }

    synchronized byte[] answer(byte[] frame) {
        ST_ISO8583 req = Iso8385Util.unPack8583(frame);
        String mti = text(req.getSzMsgCode()), proc = text(req.getSzProcCode());
        String term = text(req.getSzTermID()).trim();
        String code = "00";
        byte[] f48 = null;
        try {
            if (req.getIsSuccessed() != 0) {
                throw new Refusal("30");
            }
            if (macked(mti, proc) && !macOk(frame, workKeys.get(term))) {
                throw new Refusal("A0");
            }
            f48 = dispatch(mti, proc, term, req);
        } catch (Refusal r) {
            code = r.code;
        } catch (RuntimeException e) {
            code = "30"; // format error: a field 48 the host cannot read
        }
        ST_ISO8583 rsp = new ST_ISO8583();
        rsp.setSzMsgCode(String.format("%04d", Integer.parseInt(mti) + 10).getBytes(StandardCharsets.US_ASCII));
        rsp.setSzProcCode(req.getSzProcCode());
        rsp.setSzSTAN(req.getSzSTAN());
        rsp.setSzLocalTime(req.getSzLocalTime());
        rsp.setSzLocalDate(req.getSzLocalDate());
        rsp.setSzRspCode(code.getBytes(StandardCharsets.US_ASCII));
        rsp.setSzTermID(req.getSzTermID());
        rsp.setSzMerchantID(req.getSzMerchantID());
        if (f48 != null) {
            rsp.setsField48(f48);
        }
        return Iso8385Util.pack8583(rsp, true);
    }

    /** Device sign-in and the edge messages go unMACed; every other request carries a MAC. */
    private static boolean macked(String mti, String proc) {
        return !("0700".equals(mti) || "0800".equals(mti) && "960000".equals(proc));
    }

    /** The terminal's MAC (ComIso8583.getField64): over the frame after the 13 header bytes up to field 64. */
    static boolean macOk(byte[] frame, byte[] workKey) {
        if (workKey == null || frame.length < 21) {
            return false;
        }
        byte[] mac = mac(Arrays.copyOfRange(frame, 13, frame.length - 8), workKey);
        return Arrays.equals(mac, Arrays.copyOfRange(frame, frame.length - 8, frame.length));
    }

    /** XOR of the zero-padded 8-byte blocks, its hex text split in two halves, DES twice, first 8 hex chars. */
    static byte[] mac(byte[] data, byte[] key) {
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i++) {
            x[i % 8] ^= data[i];
        }
        byte[] h = CardCrypto.hex(x).getBytes(StandardCharsets.US_ASCII);
        byte[] r = CardCrypto.des(true, Arrays.copyOfRange(h, 0, 8), key);
        for (int i = 0; i < 8; i++) {
            r[i] ^= h[8 + i];
        }
        r = CardCrypto.des(true, r, key);
        return CardCrypto.hex(r).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] dispatch(String mti, String proc, String term, ST_ISO8583 req) throws Refusal {
        byte[] f48 = req.getsField48();
        if ("0700".equals(mti)) {
            return edge(term, f48);
        }
        if (!terminals.containsKey(term)) {
            throw new Refusal("97");
        }
        switch (mti + "/" + proc) {
            case "0800/960000":
                return deviceSignIn(term);
            case "0800/980000":
                return operatorLogin(term, f48);
            case "0800/981000":
                return changePassword(term, f48);
            case "0800/980010":
                return settle(term, f48);
            case "0820/960000":
                return tlv(0x9F3A, bcd(merchantMoney, 4), 0x9F3D, bcd(singleLimit, 4),
                        0x9F3E, bcd(totalLimit, 4), 0x9F3F, bcd(cardMaxBalance, 4));
            case "0820/900000":
                return download(f48, req.getsField63());
            case "0220/930000":
                return loadMac2(term, f48);
            case "0220/930001":
                return confirmLoad(term, f48);
            case "0220/980010":
                return cancelLoad(term, f48);
            case "0320/000000":
                return sale(term, f48, req.getSzField60());
            case "0320/000020":
                return settlementDetail(term, f48);
            case "0220/940000":
                return checkOrder(f48);
            case "0220/940001":
                return refundTicket(f48);
            case "0260/920000":
                return queryRegistration(f48);
            case "0220/920000":
                return registrationMac2(term, f48);
            case "0220/920001":
                return confirmRegistration(term, f48);
            default:
                throw new Refusal("12");
        }
    }

    // ---- sign-in ----

    private byte[] deviceSignIn(String term) {
        byte[] workKey = new byte[8];
        random.nextBytes(workKey);
        workKeys.put(term, workKey);
        byte[] versions = new byte[119];
        put(versions, 36, bcd(APP_VERSION));
        put(versions, 48, bcd(APP_VERSION));
        put(versions, 60, bcd(FILE_VERSION));
        put(versions, 67, bcd(maxLength(fareFiles), 4));
        put(versions, 72, bcd("20240101000000"));
        put(versions, 79, bcd(maxLength(fareFiles), 4));
        put(versions, 84, bcd(FILE_VERSION));
        put(versions, 96, bcd(FILE_VERSION));
        put(versions, 103, bcd(maxLength(stationFiles), 4));
        put(versions, 108, bcd(FILE_VERSION));
        put(versions, 115, bcd(lines.size(), 4));
        return tlv(0x9F10, bcd(terminals.get(term)), 0x9F11, new byte[]{2}, 0x9F12, new byte[]{1},
                0x9F83, "UTF-8".getBytes(StandardCharsets.US_ASCII), 0x9FE0, versions,
                0x9FE1, CardCrypto.tdes(workKey, CardCrypto.hex(MASTER_KEY)),
                0x9FE5, CardCrypto.issuedConsumeKey(workKey));
    }

    private byte[] operatorLogin(String term, byte[] f48) throws Refusal {
        String[] login = Requests.login(f48, workKeys.get(term));
        String password = operators.get(login[0]);
        if (password == null) {
            throw new Refusal("25");
        }
        if (!password.equals(login[1])) {
            throw new Refusal("55");
        }
        signedOperator.put(term, login[0]);
        Totals t = totals(term);
        return tlv(0x9F1B, "000000000001".getBytes(StandardCharsets.US_ASCII), 0x9F1F, bcd(1, 3),
                0x9F20, bcd(t.loadCount, 4), 0x9F22, bcd(t.saleCount, 4),
                0x9FE1, CardCrypto.tdes(workKeys.get(term), CardCrypto.hex(MASTER_KEY)),
                0x9F08, bcd(Terminal.ISSUER_CODE), 0x9F66, utf8("City Bus Company"), 0x9F68, utf8("Central Station"),
                0x9F69, utf8("Window 1"), 0x9F5B, utf8("City Bus"));
    }

    private byte[] changePassword(String term, byte[] f48) throws Refusal {
        String[] change = Requests.passwordChange(f48, workKeys.get(term));
        String password = operators.get(change[0]);
        if (password == null || !password.equals(change[1])) {
            throw new Refusal("55");
        }
        operators.put(change[0], change[2]);
        return null;
    }

    // ---- limits, loads, sales, settlement ----

    private byte[] loadMac2(String term, byte[] f48) throws Refusal {
        Requests.Load r = Requests.mac2(f48);
        checkLoad(term, r.operator, r.cardNo, r.amount);
        byte[] mac2;
        if (r.m1) {
            mac2 = CardCrypto.M1_KEY_B_ROOT;
        } else {
            mac2 = CardCrypto.loadMac2For9F28(r.data9F28); // null when the card's MAC1 is wrong
            if (mac2 == null) {
                throw new Refusal("62");
            }
            if (int4(sub(r.data9F28, 31, 4)) + r.amount > cardMaxBalance) {
                throw new Refusal("61");
            }
        }
        pendingLoads.put(r.cardNo + "/" + r.serial, r.amount);
        return tlv(0x9F4F, mac2, 0x9F43, bcd(now()), 0x9F47, bcd("20301231"), 0x9F5A, utf8("City Bus"),
                0x9F2D, utf8("Standard"));
    }

    private void checkLoad(String term, String operator, String cardNo, int amount) throws Refusal {
        if (!operator.equals(signedOperator.get(term))) {
            throw new Refusal("9A");
        }
        if (amount <= 0 || amount > singleLimit || totals(term).loadAmount + amount > totalLimit) {
            throw new Refusal("61");
        }
        if (amount > merchantMoney) {
            throw new Refusal("20");
        }
    }

    private byte[] confirmLoad(String term, byte[] f48) throws Refusal {
        Requests.Load r = Requests.confirmation(f48);
        Integer pending = pendingLoads.remove(r.cardNo + "/" + r.serial);
        String key = r.cardNo + "/" + r.date;
        Totals t = totals(term);
        if (r.failed || t.keys.contains(key)) {
            return null; // the card refused the load, or a resent confirmation already counted
        }
        if (pending == null || pending != r.amount) {
            throw new Refusal("25");
        }
        countLoad(t, key, r.amount);
        return null;
    }

    private void countLoad(Totals t, String key, int amount) {
        t.keys.add(key);
        t.loadCount++;
        t.loadAmount += amount;
        merchantMoney -= amount;
    }

    private byte[] cancelLoad(String term, byte[] f48) throws Refusal {
        Requests.Load r = Requests.cancellation(f48);
        Totals t = totals(term);
        if (!t.keys.contains(r.cardNo + "/" + r.date) || !t.keys.add("cancel/" + r.cardNo + "/" + r.date)) {
            throw new Refusal("25");
        }
        t.loadCount--;
        t.loadAmount -= r.amount;
        merchantMoney += r.amount;
        return null;
    }

    private byte[] sale(String term, byte[] f48, byte[] qr) throws Refusal {
        Sale s = Requests.sale(f48);
        s.terminal = term;
        if (qr != null && qr.length > 0 && qr[0] != 0 && s.ticket.isEmpty()) {
            s.ticket = text(qr).trim();
        }
        record(s);
        return null;
    }

    /** Counts a sale once (a re-upload of the same serial and time is not counted again); cash (26) and QR (27) sales make the totals. */
    private void record(Sale s) {
        Totals t = totals(s.terminal);
        if (!t.keys.add("sale/" + s.serial + "/" + s.time)) {
            return;
        }
        sales.add(s);
        if ("26".equals(s.type) || "27".equals(s.type)) {
            t.saleCount++;
            t.saleAmount += s.amount;
        }
    }

    private byte[] settlementDetail(String term, byte[] f48) throws Refusal {
        Object detail = Requests.detail(f48);
        if (detail instanceof Sale) {
            ((Sale) detail).terminal = term;
            record((Sale) detail);
        } else {
            Requests.Load r = (Requests.Load) detail;
            String key = r.cardNo + "/" + r.date;
            Totals t = totals(term);
            if (!t.keys.contains(key)) {
                countLoad(t, key, r.amount);
            }
        }
        return null;
    }

    /**
     * "00" and a new batch when the terminal's totals equal what the host received, "95" when they don't;
     * a second attempt (DF05 = 2) is taken with the terminal's totals and closes the batch.
     */
    private byte[] settle(String term, byte[] f48) throws Refusal {
        int[] sent = Requests.settlement(f48);
        Totals t = totals(term);
        boolean equal = sent[0] == t.loadCount && sent[1] == t.loadAmount
                && (sent.length < 4 || sent[2] == t.saleCount && sent[3] == t.saleAmount);
        if (!equal && Requests.items(f48).get(5)[0] != 2) {
            throw new Refusal("95");
        }
        totals.remove(term);
        return null;
    }

    private Totals totals(String term) {
        Totals t = totals.get(term);
        if (t == null) {
            t = new Totals();
            totals.put(term, t);
        }
        return t;
    }

    // ---- QR ticket orders, registration orders ----

    private Sale findOrder(byte[] f48) throws Refusal {
        String[] q = Requests.order(f48); // {line, terminal, serial} of the order number
        for (int i = sales.size() - 1; i >= 0; i--) {
            Sale s = sales.get(i);
            if (digits(s.line).equals(digits(q[0])) && digits(s.terminal).equals(digits(q[1]))
                    && digits(s.serial).equals(digits(q[2]))) {
                return s;
            }
        }
        throw new Refusal("25");
    }

    private byte[] checkOrder(byte[] f48) throws Refusal {
        Sale s = findOrder(f48);
        if ("refunded".equals(s.lastCheck)) {
            throw new Refusal("25");
        }
        byte[] reply = tlv(0x9F25, bcd(s.checks == 0 ? 0 : 1, 1), 0x9F26, bcd(s.station, 2),
                0x9F27, bcd(s.down, 2), 0x9F28, bcd(s.direction, 1),
                0x9F29, bcd(s.lastCheck != null ? s.lastCheck : s.time), 0x9F30, bcd(s.checks, 2),
                0x9F31, bcd(s.amount, 4), 0x9F32, bcd("27".equals(s.type) ? 2 : "25".equals(s.type) ? 3 : 1, 1),
                0x9F33, bcd(pad(digits(s.card), 20)));
        s.checks++;
        s.lastCheck = now();
        return reply;
    }

    /** Refund of a ticket order not yet checked (RefundTicketActivity): the queryOrder layout, as the check. */
    private byte[] refundTicket(byte[] f48) throws Refusal {
        Sale s = findOrder(f48);
        if (s.checks > 0 || "refunded".equals(s.lastCheck)) {
            throw new Refusal("25");
        }
        s.lastCheck = "refunded";
        Totals t = totals(s.terminal);
        if ("26".equals(s.type) || "27".equals(s.type)) {
            t.saleCount--;
            t.saleAmount -= s.amount;
        }
        return tlv(0x9F31, bcd(s.amount, 4));
    }

    private Order order(String cardNo) throws Refusal {
        Order o = orders.get(cardNo);
        if (o == null) {
            throw new Refusal("25");
        }
        return o;
    }

    /** Field48Util.queryRegistrationOrder: card number DF01; a card without an order gets "00" and no field 48. */
    private byte[] queryRegistration(byte[] f48) throws Refusal {
        Order o = orders.get(Requests.cardNo(f48));
        if (o == null) {
            return null;
        }
        return tlv(0x9F31, bcd(o.amount, 4), 0x9F60, utf8(o.orderNo), 0x9F61, bcd(o.status, 1), 0x9F62, bcd(o.type));
    }

    /** MAC2 for loading a registration order: as a load, but the amount must be the order's and the order still open. */
    private byte[] registrationMac2(String term, byte[] f48) throws Refusal {
        Requests.Load r = Requests.mac2(f48);
        Order o = order(r.cardNo);
        if (o.status != 0 || o.amount != r.amount || !o.orderNo.equals(Requests.text(f48, 11))) {
            throw new Refusal("62");
        }
        return loadMac2(term, f48);
    }

    private byte[] confirmRegistration(String term, byte[] f48) throws Refusal {
        Requests.Load r = Requests.confirmation(f48);
        Order o = order(r.cardNo);
        if (!o.orderNo.equals(Requests.text(f48, 13))) {
            throw new Refusal("25");
        }
        confirmLoad(term, f48);
        if (!r.failed) {
            o.status = 1;
        }
        return tlv(0x9F60, utf8(o.orderNo), 0x9F61, bcd(o.status, 1));
    }

    // ---- files ----

    private byte[] download(byte[] f48, byte[] f63) throws Refusal {
        int[] q = Requests.file(f48); // {type, offset, length}
        if (q[0] == Requests.MESSAGES) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, String> m : messages.entrySet()) {
                byte[] text = utf8(m.getValue());
                out.write(m.getKey());
                out.write(text.length);
                out.write(text, 0, text.length);
            }
            return withLength(out.toByteArray());
        }
        if (q[0] == Requests.LINES) {
            int from = Math.min(q[1], lines.size()), to = Math.min(from + q[2], lines.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bcd(to - from, 2), 0, 2);
            for (String[] line : lines.subList(from, to)) {
                out.write(bcd(line[0]), 0, 5);
                out.write(Arrays.copyOf(pad(line[1], 32, ' ').getBytes(StandardCharsets.UTF_8), 32), 0, 32);
            }
            return out.toByteArray();
        }
        Map<String, String> files = q[0] == Requests.STATIONS ? stationFiles : fareFiles;
        String text = files.get(lineOf(f63));
        if (text == null || q[0] != Requests.STATIONS && q[0] != 5 && q[0] != 6 || q[1] < 0 || q[2] > 1024) {
            throw new Refusal("25");
        }
        byte[] data = Arrays.copyOf(pad(text, maxLength(files), '\n').getBytes(StandardCharsets.UTF_8), q[1] + q[2]);
        byte[] chunk = new byte[2 + q[2]];
        chunk[0] = (byte) (q[2] >> 8);
        chunk[1] = (byte) q[2];
        System.arraycopy(data, q[1], chunk, 2, q[2]);
        return chunk;
    }

    /** The line whose code field 63 carries (Field63Helper.makeField63); null when it names no line held here. */
    private String lineOf(byte[] f63) {
        String s = f63 == null ? "" : text(f63);
        for (String[] line : lines) {
            if (s.contains(line[0])) {
                return line[0];
            }
        }
        return null;
    }

    /** Station file of a line. */
    private static String stationFile(String line, String... names) {
        StringBuilder sb = new StringBuilder("LineVER=" + line + "\r\n");
        sb.append("StationNum_Up=").append(names.length).append("\r\nStationNum_Down=").append(names.length).append("\r\n");
        for (int i = 0; i < names.length; i++) {
            sb.append("Station_Up_").append(i).append('=').append(11350 + i).append(',').append(2230 + i).append(',')
                    .append(names[i]).append("\r\n");
        }
        for (int i = 0; i < names.length; i++) {
            sb.append("Station_Down_").append(i).append('=').append(11350 + i).append(',').append(2230 + i).append(',')
                    .append(names[names.length - 1 - i]).append("\r\n");
        }
        return sb.toString();
    }

    /** Fare file: n stations each way, the fare from station i to j is base + 50 per stop, in currency units. */
    private static String fareFile(int n, int base) {
        StringBuilder m = new StringBuilder();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                m.append(j == 0 ? "" : ",").append((base + 50 * Math.abs(i - j)) / 100f);
            }
            m.append(i < n - 1 ? "|" : "");
        }
        float max = (base + 50 * (n - 1)) / 100f;
        return "EffectDay=20250101\r\nPriceMode=1*100\r\nMinPrice=" + base / 100f + "\r\nDiscountRate=1,100|2,50\r\n"
                + "StationCnt_UP=" + n + "\r\nStationCnt_DW=" + n + "\r\nPriceList_UP=" + m + "\r\nMaxPrice_UP=" + max
                + "\r\nPriceList_DW=" + m + "\r\nMaxPrice_DW=" + max + "\r\n";
    }

    /** Length every file of the kind is served at (the one size 9FE0 gives): the longest, shorter ones padded. */
    private static int maxLength(Map<String, String> files) {
        int n = 0;
        for (String f : files.values()) {
            n = Math.max(n, f.getBytes(StandardCharsets.UTF_8).length);
        }
        return n;
    }

    // ---- edge messages (0700): {"messageType": ..., "object": {...}} ----

    private byte[] edge(String term, byte[] f48) throws Refusal {
        String s = new String(f48, StandardCharsets.UTF_8);
        int start = s.indexOf('{'), end = s.lastIndexOf('}');
        if (start < 0 || end < start) {
            throw new Refusal("30");
        }
        JsonObject msg = JsonParser.parseString(s.substring(start, end + 1)).getAsJsonObject();
        JsonObject o = msg.has("object") ? msg.getAsJsonObject("object") : new JsonObject();
        JsonObject r = new JsonObject();
        String reply;
        switch (str(msg, "messageType")) {
            case "0000":
                r.addProperty("busVer", busVersion);
                r.addProperty("totalSize", vehicles.size());
                reply = r.toString();
                break;
            case "0001": {
                int from = Math.min(o.has("alreadySize") ? o.get("alreadySize").getAsInt() : 0, vehicles.size());
                int to = Math.min(vehicles.size(), from + (o.has("expSize") ? o.get("expSize").getAsInt() : 30));
                List<Map<String, Object>> page = new ArrayList<>();
                for (String[] v : vehicles.subList(from, to)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("curSize", to - from);
                    m.put("totalSize", vehicles.size());
                    m.put("busNo", v[0]);
                    m.put("busShortNo", v[1]);
                    m.put("busName", v[2]);
                    page.add(m);
                }
                reply = new Gson().toJson(page);
                break;
            }
            case "0002":
                reply = new Gson().toJson(trades(str(o, "cardNo"), str(o, "busNo"), str(o, "beginDateTime"),
                        str(o, "endDateTime")));
                break;
            case "1004":
                checkReports.add(o.toString());
                r.addProperty("code", "00");
                r.addProperty("message", "recorded");
                reply = r.toString();
                break;
            case "1005": {
                String name = employees.get(str(o, "cardNo").toLowerCase(Locale.ROOT));
                r.addProperty("code", name == null ? "01" : "00");
                r.addProperty("message", name == null ? "Unknown employee card" : name + " signed in");
                r.addProperty("pricelist", name == null ? "" : cashPrices);
                reply = r.toString();
                break;
            }
            case "1006":
                reply = qrPayment(o).toString();
                break;
            default:
                throw new Refusal("12");
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    /** Card sales uploaded for a card (its number ends the logical card number) in [begin, end], on a bus (its plate or the terminal on board) when one is given. */
    private List<Map<String, Object>> trades(String cardNo, String busNo, String begin, String end) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sale s : sales) {
            if (cardNo.isEmpty() || !s.card.toLowerCase(Locale.ROOT).endsWith(cardNo.toLowerCase(Locale.ROOT))
                    || s.time.compareTo(begin) < 0 || s.time.compareTo(end) > 0
                    || !busNo.isEmpty() && !digits(busNo).equals(digits(s.vehicle)) && !busNo.equals(busOf(s.terminal))) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("busNo", busOf(s.terminal) != null ? busOf(s.terminal) : s.vehicle);
            m.put("cardNo", s.card);
            m.put("cardTypeName", "Standard");
            m.put("termNo", s.terminal);
            m.put("transAmount", s.amount);
            m.put("transDateTime", s.time);
            m.put("transType", s.type);
            out.add(m);
        }
        return out;
    }

    /** The bus the terminal is on board of, or null. */
    private String busOf(String terminal) {
        for (String[] v : vehicles) {
            if (v[3].equals(terminal)) {
                return v[0];
            }
        }
        return null;
    }

    /** 1006: "01" pending until the payer pays (payQr), then "00"; a cancel ("status": "01") makes it "02". */
    private JsonObject qrPayment(JsonObject o) {
        String ref1 = str(o, "ref1");
        String[] p = qrPayments.get(ref1);
        if (p == null) {
            p = new String[]{"01", str(o, "transAmount")};
            qrPayments.put(ref1, p);
        }
        if ("01".equals(str(o, "status")) && !"00".equals(p[0])) {
            p[0] = "02";
        }
        JsonObject r = new JsonObject();
        r.addProperty("code", p[0]);
        r.addProperty("message", "00".equals(p[0]) ? "paid" : "01".equals(p[0]) ? "waiting for payment" : "cancelled");
        r.addProperty("requestOutTime", now());
        r.addProperty("timeOutSec", 120);
        return r;
    }

    // ---- helpers ----

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    static String text(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String digits(String s) {
        String d = s.replaceAll("[^0-9A-Fa-f]", "").replaceFirst("^0+", "");
        return d.isEmpty() ? "0" : d;
    }

    static String pad(String s, int n) {
        return s.length() >= n ? s.substring(s.length() - n) : pad("0" + s, n);
    }

    private static String pad(String s, int n, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.append(c);
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
    }

    /** Digit (or hex) text as packed BCD, two digits a byte, a leading 0 when odd. */
    static byte[] bcd(String digits) {
        String d = digits.length() % 2 == 0 ? digits : "0" + digits;
        return CardCrypto.hex(d);
    }

    static byte[] bcd(int value, int bytes) {
        return bcd(pad(Integer.toString(value), 2 * bytes));
    }

    static int int4(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    static byte[] sub(byte[] b, int from, int len) {
        return Arrays.copyOfRange(b, from, from + len);
    }

    private static void put(byte[] to, int at, byte[] b) {
        System.arraycopy(b, 0, to, at, b.length);
    }

    private static byte[] withLength(byte[] b) {
        byte[] out = new byte[b.length + 2];
        out[0] = (byte) (b.length >> 8);
        out[1] = (byte) b.length;
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    /** A TLV list as TLVUtil reads it: [BE16 total][tag 2][len 1][value]..., from (int tag, byte[] value) pairs. */
    static byte[] tlv(Object... tagValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < tagValues.length; i += 2) {
            int tag = (Integer) tagValues[i];
            byte[] v = (byte[]) tagValues[i + 1];
            out.write(tag >> 8);
            out.write(tag);
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        return withLength(out.toByteArray());
    }
}

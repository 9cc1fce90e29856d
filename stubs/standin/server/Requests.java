/*
 * Part of the stand-in operator server (OperatorServer): reads the request field-48 payloads that the app's
 * Field48Util builds, TLV lists with the n-th builder parameter under tag DF00 + n.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.card.CardCrypto;

final class Requests {

    /** File numbers of Field48Util: message file, line list, station file (5 and 6 are the fare files). */
    static final int MESSAGES = 7, LINES = 9, STATIONS = 8;

    private Requests() {
    }

    /** A load, its confirmation or cancellation, or a load detail of a settlement. */
    static final class Load {
        String cardNo, operator, date;
        int serial, amount;
        byte[] data9F28;
        boolean m1, failed;
    }

    /** Tag number n (DF00 + n) -> value. */
    static Map<Integer, byte[]> items(byte[] f48) {
        Map<Integer, byte[]> m = new HashMap<>();
        int total = ((f48[0] & 0xff) << 8) | (f48[1] & 0xff);
        for (int p = 2; p < 2 + total; ) {
            int tag = ((f48[p] & 0xff) << 8) | (f48[p + 1] & 0xff), len = f48[p + 2] & 0xff;
            m.put(tag - 0xDF00, OperatorServer.sub(f48, p + 3, len));
            p += 3 + len;
        }
        return m;
    }

    private static String s(Map<Integer, byte[]> m, int n) {
        byte[] v = m.get(n);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim();
    }

    /** BCD digits as a number; -1 when absent. */
    private static int bcd(Map<Integer, byte[]> m, int n) {
        byte[] v = m.get(n);
        return v == null ? -1 : Integer.parseInt(CardCrypto.hex(v));
    }

    private static String card(Map<Integer, byte[]> m, int n) {
        return s(m, n).toLowerCase(Locale.ROOT);
    }

    /** {account, password}: the password comes DES-encrypted under the terminal's work key, zero-padded. */
    static String[] login(byte[] f48, byte[] workKey) {
        Map<Integer, byte[]> m = items(f48);
        return new String[]{s(m, 1), password(m.get(2), workKey)};
    }

    /** {account, old password, new password}. */
    static String[] passwordChange(byte[] f48, byte[] workKey) {
        Map<Integer, byte[]> m = items(f48);
        return new String[]{s(m, 1), password(m.get(2), workKey), password(m.get(3), workKey)};
    }

    private static String password(byte[] encrypted, byte[] workKey) {
        if (encrypted == null || workKey == null) {
            return null;
        }
        byte[] p = CardCrypto.des(false, encrypted, workKey);
        int n = p.length;
        while (n > 0 && p[n - 1] == 0) {
            n--;
        }
        return new String(p, 0, n, StandardCharsets.UTF_8);
    }

    /** Field48Util.getMac2: DF01 card, DF02 serial, DF03 operator, DF06 amount, DF07 card data, DF0B flag (1 = M1 card). */
    static Load mac2(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        Load l = new Load();
        l.cardNo = card(m, 1);
        l.serial = bcd(m, 2);
        l.operator = s(m, 3);
        l.amount = bcd(m, 6);
        l.data9F28 = m.get(7);
        l.m1 = m.containsKey(11) && m.get(11)[0] == 1;
        return l;
    }

    /** Field48Util.sureRehcrge: DF01 card, DF03 flag (1 failed), DF04 date-time, DF05 amount, DF07 serial. */
    static Load confirmation(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        Load l = new Load();
        l.cardNo = card(m, 1);
        l.failed = m.get(3)[0] != 0;
        l.date = CardCrypto.hex(m.get(4));
        l.amount = bcd(m, 5);
        l.serial = bcd(m, 7);
        return l;
    }

    /** Field48Util.cancelRecharge: DF01 card, DF09 amount, DF0B date-time of the load. */
    static Load cancellation(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        Load l = new Load();
        l.cardNo = card(m, 1);
        l.amount = bcd(m, 9);
        l.date = CardCrypto.hex(m.get(11));
        return l;
    }

    /** Field48Util.settle: {recharge count, recharge total[, sale count, sale total]}. */
    static int[] settlement(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        return m.containsKey(6) ? new int[]{bcd(m, 3), bcd(m, 4), bcd(m, 6), bcd(m, 7)} : new int[]{bcd(m, 3), bcd(m, 4)};
    }

    /** Field48Util.lineVersion / msgVersion / makeField48: {file number, offset, length}. */
    static int[] file(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        return new int[]{m.get(1)[0], bcd(m, 4), bcd(m, 5)};
    }

    /** Field48Util.batchDelivery: item k of the caller's numbering is DF00 + k + 1. */
    static OperatorServer.Sale sale(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        OperatorServer.Sale s = new OperatorServer.Sale();
        s.serial = s(m, 2);
        s.line = s(m, 4);
        s.vehicle = s(m, 5);
        s.card = s(m, 11);
        s.amount = Integer.parseInt(s(m, 21).isEmpty() ? s(m, 20) : s(m, 21));
        s.time = s(m, 22);
        s.type = s(m, 23);
        s.down = Integer.parseInt(s(m, 25).isEmpty() ? "0" : s(m, 25));
        s.direction = Integer.parseInt(s(m, 27).isEmpty() ? "0" : s(m, 27));
        s.station = Math.max(bcd(m, 52), 0);
        s.ticket = s(m, 57);
        return s;
    }

    /** Field48Util.posJieSuanDetails (a load, returned as Load) or posJieSuanConsumeDetails (a sale). */
    static Object detail(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        String type = s(m, 2);
        if (type.matches("2[5-7]")) {
            OperatorServer.Sale s = new OperatorServer.Sale();
            s.type = type;
            s.card = s(m, 3);
            s.amount = Integer.parseInt(s(m, 4));
            s.time = s(m, 6);
            s.line = s(m, 8);
            s.station = Integer.parseInt(s(m, 9).isEmpty() ? "0" : s(m, 9));
            s.direction = Integer.parseInt(s(m, 10).isEmpty() ? "0" : s(m, 10));
            s.serial = s(m, 11);
            s.ticket = s(m, 12);
            s.vehicle = "";
            return s;
        }
        Load l = new Load();
        l.cardNo = card(m, 3);
        l.date = s(m, 16);
        String other = s(m, 18);
        l.amount = other.length() >= 20 ? Integer.parseInt(other.substring(12, 20)) : 0;
        return l;
    }

    /**
     * Field48Util.queryOrder as CheckTicketActivity fills it from the order number: {line (DF01), terminal (DF02),
     * sale serial (DF04)} as hex digits.
     */
    static String[] order(byte[] f48) {
        Map<Integer, byte[]> m = items(f48);
        return new String[]{CardCrypto.hex(m.get(1)), CardCrypto.hex(m.get(2)), CardCrypto.hex(m.get(4))};
    }

    /** Text item n (DF00 + n) of a request, "" when absent: the order number of the registration requests. */
    static String text(byte[] f48, int n) {
        return s(items(f48), n);
    }

    /** The card number (DF01) of a registration request. */
    static String cardNo(byte[] f48) {
        return card(items(f48), 1);
    }
}

/*
 * Stand-in for a CPU purse card (PBOC-style electronic purse) as the app's card dialogues use it
 * (select 3F00/3F01, read binary of MF SFI 05/06 and ADF SFI 15, read record of the SFI 18 log, verify PIN,
 * get balance, get challenge, initialize for load/purchase, credit for load, debit for purchase, get
 * transaction prove, update binary). It keeps its balance, counters and log; keys and MACs: CardCrypto.
 */
package standin.card;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuCard extends Card {

    /** Default city id and card (industry) id: bytes 0-7 and 8-15 of the public info file. */
    public static final String CITY_ID = "4310000000000000";
    public static final String CARD_ID = "0000000000000001";
    /** PIN the card holds (the app verifies 12 34 56 FF FF FF). */
    public static final String PIN = "123456FFFFFF";
    private static final int LOG_SFI = 0x18;
    private static final int LOG_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Integer, byte[]> mf = new HashMap<>();
    private final Map<Integer, byte[]> adf = new HashMap<>();
    /** SFI 18 records, newest first, 23 bytes each. */
    private final List<byte[]> log = new ArrayList<>();
    private int balance;
    private int onlineAtc;
    private int offlineAtc;
    private int pinTries = 3;

    private boolean inAdf;
    /** Pending INITIALIZE FOR LOAD/PURCHASE: type 2 load or 6 purchase, amount, terminal, random, counter. */
    private int pendingType;
    private int pendingAmount;
    private byte[] pendingTerminal;
    private byte[] pendingRandom;
    private int pendingAtc;
    /** Last proof per transaction type: counter used, MAC2 ‖ TAC. */
    private final Map<Integer, int[]> proofAtc = new HashMap<>();
    private final Map<Integer, byte[]> proof = new HashMap<>();

    /**
     * A personalised, enabled purse card.
     *
     * @param cardNo  16 hex digits: the card number (serial, public info bytes 16-23); its last 4 bytes are the UID
     * @param balance balance in cents
     */
    public CpuCard(String cardNo, int balance) {
        super(CardCrypto.sub(CardCrypto.hex(cardNo), 4, 4));
        byte[] info = new byte[36];
        System.arraycopy(CardCrypto.hex(CITY_ID), 0, info, 0, 8);
        System.arraycopy(CardCrypto.hex(CARD_ID), 0, info, 8, 8);
        System.arraycopy(CardCrypto.hex(cardNo), 0, info, 16, 8);
        info[24] = 1;                   // org id
        info[25] = 2;                   // status: enabled
        info[26] = 1;                   // card type 01 00
        mf.put(0x05, info);
        mf.put(0x06, Card.bcd(Terminal.ISSUER_CODE));
        adf.put(0x15, new byte[30]);
        validity("200101", "991231");
        this.balance = balance;
    }

    @Override
    public byte rfCardType() {
        return 0x01;
    }

    @Override
    public int landiCardType() {
        return 2;
    }

    @Override
    public synchronized void reset() {
        inAdf = false;
        pendingType = 0;
    }

    /** Sets start and end date (YYMMDD) in the public info file and the ADF's SFI 15. */
    public synchronized CpuCard validity(String startYYMMDD, String endYYMMDD) {
        System.arraycopy(Card.bcd(startYYMMDD + endYYMMDD), 0, mf.get(0x05), 30, 6);
        byte[] f15 = adf.get(0x15);
        if (f15 != null && f15.length >= 25) {
            System.arraycopy(Card.bcd(startYYMMDD + endYYMMDD), 0, f15, 19, 6);
        }
        return this;
    }

    public synchronized byte[] file(boolean inAdf, int sfi) {
        byte[] f = (inAdf ? adf : mf).get(sfi);
        return f == null ? null : f.clone();
    }

    public synchronized int balance() {
        return balance;
    }

    public byte[] serial() {
        return CardCrypto.sub(mf.get(0x05), 16, 8);
    }

    /** Processes one command APDU; returns response data ‖ SW1 SW2. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        }
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        if (cla == 0x00 || cla == 0x04) {
            switch (ins) {
                case 0xA4:
                    return select(p1, data);
                case 0xB0:
                    return readBinary(p1, p2, le);
                case 0xD6:
                    return updateBinary(cla, p1, p2, data);
                case 0xB2:
                    return readRecord(p1, p2);
                case 0x20:
                    return verify(data);
                case 0x84:
                    return ok(random(le == 0 ? 8 : le));
                default:
                    return sw(0x6D00);
            }
        } else if (cla == 0x80) {
            if (!inAdf && (ins == 0x5C || ins == 0x50 || ins == 0x52 || ins == 0x54 || ins == 0x5A)) {
                return sw(0x6985);
            }
            switch (ins) {
                case 0x5C:
                    return p2 == 2 ? ok(Card.be(balance, 4)) : sw(0x6A86);
                case 0x50:
                    return initialize(p1, data);
                case 0x52:
                    return creditForLoad(data);
                case 0x54:
                    return debitForPurchase(data);
                case 0x5A:
                    return transactionProve(p2, data);
                default:
                    return sw(0x6D00);
            }
        }
        return sw(0x6E00);
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 != 0 || data.length != 2) {
            return sw(0x6A82);
        }
        int fid = Card.beInt(data, 0, 2);
        if (fid == 0x3F00) {
            inAdf = false;
        } else if (fid == 0x3F01) {
            inAdf = true;
        } else {
            return sw(0x6A82);
        }
        pendingType = 0;
        return sw(0x9000);
    }

    private byte[] currentFile(int p1) {
        if ((p1 & 0x80) == 0) {
            return null;
        }
        return (inAdf ? adf : mf).get(p1 & 0x1F);
    }

    private byte[] readBinary(int p1, int offset, int le) {
        byte[] f = currentFile(p1);
        if (f == null) {
            return sw(0x6A82);
        }
        if (offset >= f.length) {
            return sw(0x6B00);
        }
        int n = le == 0 ? f.length - offset : Math.min(le, f.length - offset);
        return ok(Arrays.copyOfRange(f, offset, offset + n));
    }

    /** UPDATE BINARY by SFI; with CLA 04 the last 4 data bytes are the command's MAC (not checked). */
    private byte[] updateBinary(int cla, int p1, int offset, byte[] data) {
        byte[] f = currentFile(p1);
        if (f == null) {
            return sw(0x6A82);
        }
        int n = data.length - (cla == 0x04 ? 4 : 0);
        if (n < 0 || offset + n > f.length) {
            return sw(0x6700);
        }
        System.arraycopy(data, 0, f, offset, n);
        return sw(0x9000);
    }

    private byte[] readRecord(int record, int p2) {
        if (!inAdf || (p2 >> 3) != LOG_SFI || (p2 & 7) != 4) {
            return sw(0x6A82);
        }
        if (record < 1 || record > log.size()) {
            return sw(0x6A83);
        }
        return ok(log.get(record - 1));
    }

    private byte[] verify(byte[] pin) {
        if (pinTries == 0) {
            return sw(0x6983);
        }
        if (Arrays.equals(pin, CardCrypto.hex(PIN))) {
            pinTries = 3;
            return sw(0x9000);
        }
        pinTries--;
        return sw(0x63C0 | pinTries);
    }

    /** 80 50 P1 02 0B: key index ‖ amount4 ‖ terminal6. P1 00 load, 01 purchase. */
    private byte[] initialize(int p1, byte[] data) {
        if (data.length != 11) {
            return sw(0x6700);
        }
        int amount = Card.beInt(data, 1, 4);
        byte[] terminal = Arrays.copyOfRange(data, 5, 11);
        byte[] random = random(4);
        if (p1 == 0x00) {
            byte[] mac1 = CardCrypto.loadMac1(serial(), random, Card.be(onlineAtc, 2), Card.be(balance, 4),
                    Card.be(amount, 4), terminal);
            pending(2, amount, terminal, random, onlineAtc);
            return ok(CardCrypto.cat(Card.be(balance, 4), Card.be(onlineAtc, 2), new byte[]{1, 0}, random, mac1));
        } else if (p1 == 0x01) {
            if (amount > balance) {
                return sw(0x9401);
            }
            pending(6, amount, terminal, random, offlineAtc);
            return ok(CardCrypto.cat(Card.be(balance, 4), Card.be(offlineAtc, 2), new byte[3], new byte[]{1, 0}, random));
        }
        return sw(0x6A86);
    }

    private void pending(int type, int amount, byte[] terminal, byte[] random, int atc) {
        pendingType = type;
        pendingAmount = amount;
        pendingTerminal = terminal;
        pendingRandom = random;
        pendingAtc = atc;
    }

    /** 80 52 00 00 0B: dateTime7 ‖ MAC2. Answers TAC. */
    private byte[] creditForLoad(byte[] data) {
        if (pendingType != 2) {
            return sw(0x6985);
        }
        if (data.length != 11) {
            return sw(0x6700);
        }
        byte[] dateTime = Arrays.copyOfRange(data, 0, 7);
        byte[] mac2 = Arrays.copyOfRange(data, 7, 11);
        byte[] amount = Card.be(pendingAmount, 4);
        byte[] expected = CardCrypto.loadMac2(serial(), pendingRandom, Card.be(pendingAtc, 2), amount,
                pendingTerminal, dateTime);
        pendingType = 0;
        if (!Arrays.equals(mac2, expected)) {
            return sw(0x9302);
        }
        balance += pendingAmount;
        onlineAtc++;
        byte[] tac = CardCrypto.tac(serial(), amount, 2, pendingTerminal, Card.be(pendingAtc, 2), dateTime);
        record(2, pendingAtc, mac2, tac, dateTime);
        return ok(tac);
    }

    /** 80 54 01 00 0F: terminal sequence4 ‖ dateTime7 ‖ MAC1. Answers TAC ‖ MAC2. */
    private byte[] debitForPurchase(byte[] data) {
        if (pendingType != 6) {
            return sw(0x6985);
        }
        if (data.length != 15) {
            return sw(0x6700);
        }
        byte[] dateTime = Arrays.copyOfRange(data, 4, 11);
        byte[] mac1 = Arrays.copyOfRange(data, 11, 15);
        byte[] info = mf.get(0x05);
        byte[] dpk = CardCrypto.purchaseKey(CardCrypto.sub(info, 0, 8), CardCrypto.sub(info, 8, 8), serial());
        byte[] amount = Card.be(pendingAmount, 4);
        byte[] atc = Card.be(pendingAtc, 2);
        pendingType = 0;
        if (!Arrays.equals(mac1, CardCrypto.purchaseMac1(dpk, pendingRandom, atc, amount, pendingTerminal, dateTime))) {
            return sw(0x9302);
        }
        if (pendingAmount > balance) {
            return sw(0x9401);
        }
        balance -= pendingAmount;
        offlineAtc++;
        byte[] mac2 = CardCrypto.purchaseMac2(dpk, pendingRandom, atc, amount);
        byte[] tac = CardCrypto.tac(serial(), amount, 6, pendingTerminal, atc, dateTime);
        record(6, pendingAtc, mac2, tac, dateTime);
        return ok(CardCrypto.cat(tac, mac2));
    }

    private void record(int type, int atc, byte[] mac2, byte[] tac, byte[] dateTime) {
        proofAtc.put(type, new int[]{atc});
        proof.put(type, CardCrypto.cat(mac2, tac));
        log.add(0, CardCrypto.cat(Card.be(atc, 2), new byte[3], Card.be(pendingAmount, 4), new byte[]{(byte) type},
                pendingTerminal, dateTime));
        if (log.size() > LOG_SIZE) {
            log.remove(LOG_SIZE);
        }
    }

    /**
     * 80 5A 00 P2 02 NN NN: MAC2 ‖ TAC of the last transaction of type P2. NN is the counter the init reply
     * gave; the app's re-swipe asks with that counter + 2 (MainNewActivity.6.java:190), also accepted.
     */
    private byte[] transactionProve(int type, byte[] data) {
        int[] atc = proofAtc.get(type);
        if (data.length != 2 || atc == null) {
            return sw(0x9406);
        }
        int nn = Card.beInt(data, 0, 2);
        return nn == atc[0] || nn == atc[0] + 2 ? ok(proof.get(type)) : sw(0x9406);
    }

    private static byte[] random(int n) {
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        return r;
    }

    private static byte[] ok(byte[] data) {
        return CardCrypto.cat(data, new byte[]{(byte) 0x90, 0});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}

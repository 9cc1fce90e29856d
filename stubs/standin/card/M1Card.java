/*
 * Stand-in for a Mifare Classic 1K card laid out as the app's M1 code expects (core/model/card/
 * M1_CARD_PUBLIC_APP_INFO, MainNewActivity recharge_M1): 16 sectors of 4 blocks, a trailer per sector with
 * key A and key B, authentication per sector (a wrong key fails and drops the authentication), block read
 * and write. Keys: sector 0 key A A5A4A3A2A1A0, sector 1 key A = UID ‖ UID[0..1], sectors 2, 3, 6 key A from
 * CardCrypto.CONSUME_KEY, every key B of sectors 0-3, 6 from CardCrypto.M1_KEY_B_ROOT; sectors 4, 5 share
 * sector 3's keys.
 */
package standin.card;

import java.util.Arrays;

public class M1Card extends Card {

    /** Block 1 bytes 0 and 4: the codes that enter the key A / key B derivation. */
    private static final byte KEY_A_CODE = 0x11;
    private static final byte KEY_B_CODE = 0x22;
    private static final byte[] ACCESS = {(byte) 0xFF, 0x07, (byte) 0x80, 0x69};

    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;

    /**
     * A personalised, enabled card.
     *
     * @param cardNo  16 hex digits: the card number (block 4 bytes 0-7); its last 4 bytes are the UID
     * @param balance balance in cents (value blocks 9 and 10)
     */
    public M1Card(String cardNo, int balance) {
        super(CardCrypto.sub(CardCrypto.hex(cardNo), 4, 4));
        byte[] no = CardCrypto.hex(cardNo);
        blocks[0] = CardCrypto.cat(uid, new byte[]{(byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]), 0x08, 0x04, 0},
                new byte[8]);
        blocks[1][0] = KEY_A_CODE;
        blocks[1][4] = KEY_B_CODE;
        blocks[2] = CardCrypto.cat(Card.bcd(Terminal.ISSUER_CODE + "00000000"), CardCrypto.hex(CpuCard.CARD_ID));
        System.arraycopy(no, 0, blocks[4], 0, 8);
        blocks[4][11] = 2;              // status: enabled
        blocks[4][12] = 1;              // card type 01 00
        blocks[5] = Card.bcd("20200101" + "20991231" + "20200101" + "00000000");
        blocks[8] = CardCrypto.cat(new byte[6], Card.le(100000000, 4), new byte[6]);
        blocks[24][3] = 2;              // flag: write done
        blocks[24][15] = 2;             // XOR of bytes 0-14
        blocks[25] = blocks[24].clone();
        setBalance(balance);
        for (int s = 0; s < 16; s++) {
            byte[] a = {-1, -1, -1, -1, -1, -1};
            byte[] b = a;
            int ks = s == 4 || s == 5 ? 3 : s;
            if (ks <= 3 || ks == 6) {
                a = ks == 0 ? CardCrypto.hex("A5A4A3A2A1A0")
                        : ks == 1 ? CardCrypto.cat(uid, CardCrypto.sub(uid, 0, 2))
                        : CardCrypto.m1Key(CardCrypto.CONSUME_KEY, uid, no, KEY_A_CODE, ks);
                b = CardCrypto.m1Key(CardCrypto.M1_KEY_B_ROOT, uid, no, KEY_B_CODE, ks);
            }
            blocks[4 * s + 3] = CardCrypto.cat(a, ACCESS, b);
        }
    }

    @Override
    public byte rfCardType() {
        return 0x04;
    }

    @Override
    public int landiCardType() {
        return 0;
    }

    @Override
    public synchronized void reset() {
        authSector = -1;
    }

    /** Writes the value blocks 9 and 10: balance (4 LE) ‖ ~balance ‖ balance ‖ 09 F6 09 F6. */
    public synchronized M1Card setBalance(int balance) {
        blocks[9] = CardCrypto.cat(Card.le(balance, 4), Card.le(~balance, 4), Card.le(balance, 4),
                new byte[]{0x09, (byte) 0xF6, 0x09, (byte) 0xF6});
        blocks[10] = blocks[9].clone();
        return this;
    }

    /** The balance in value block 9, in cents. */
    public synchronized int balance() {
        byte[] b = blocks[9];
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** Authenticates the sector holding block with key A (keyType 0) or B (1); 0 on success. */
    public synchronized int authenticate(int block, int keyType, byte[] key) {
        authSector = -1;
        if (block < 0 || block >= 64 || key == null || key.length < 6) {
            return -1;
        }
        byte[] trailer = blocks[(block / 4) * 4 + 3];
        byte[] stored = Arrays.copyOfRange(trailer, keyType == 0 ? 0 : 10, keyType == 0 ? 6 : 16);
        if (!Arrays.equals(stored, Arrays.copyOf(key, 6))) {
            return -1;
        }
        authSector = block / 4;
        return 0;
    }

    /** Reads a block of the authenticated sector into out (16 bytes); key A of a trailer reads as zeros. */
    public synchronized int read(int block, byte[] out) {
        if (block < 0 || block >= 64 || block / 4 != authSector || out == null || out.length < 16) {
            return -1;
        }
        System.arraycopy(blocks[block], 0, out, 0, 16);
        if (block % 4 == 3) {
            Arrays.fill(out, 0, 6, (byte) 0);
        }
        return 0;
    }

    /** Writes 16 bytes to a block of the authenticated sector; block 0 (manufacturer block) is read-only. */
    public synchronized int write(int block, byte[] data) {
        if (block <= 0 || block >= 64 || block / 4 != authSector || data == null || data.length < 16) {
            return -1;
        }
        blocks[block] = Arrays.copyOf(data, 16);
        return 0;
    }
}

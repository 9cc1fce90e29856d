package com.alrato.changdu;

import android.app.ProgressDialog;
import android.util.Log;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.StructUtil;
import java.util.Arrays;

public class MainNewActivity extends MyBaseLanDiApiActivity {

  private final static String TAG = MainNewActivity.class.getSimpleName();
  private ProgressDialog progressDialog;

  /**
   * Money is valid only when the little-endian value, bitwise inverted, equals the inverse field;
   * e.g. 100 (64 00 00 00) inverts to -101 (9B FF FF FF).
   */
  private boolean compareMoney(byte[] sources, byte[] caches) {
    //金额按小端转为 int，按位取反后须与反码区的值一致
    int sourcesInt = BytesUtil.fourBytesOfLittleEndianToInt(sources);
    int cachesInt = BytesUtil.fourBytesOfLittleEndianToInt(caches);
    Log.d(TAG, "原码:" + sourcesInt);
    int inverseInt = ~sourcesInt;
    Log.d(TAG, "反码:" + inverseInt);
    Log.d(TAG, "反码校验:" + cachesInt);
    return inverseInt == cachesInt;
  }

  /**
   * 把 _new 的前 size 个字节写入 _old 从 inBytes 开始的位置
   *
   * @param _old 目标数组
   * @param _new 源数组
   * @param inBytes 目标起始位置
   * @param size 写入长度
   * @return 写入后的目标数组
   */
  private byte[] writeBytes(
          byte[] _old, byte[] _new, int inBytes, int size) {
    // Writes into _old in place and returns that same array; inBytes + size must not exceed
    // _old.length and size must not exceed _new.length, or an index exception is thrown. A size of
    // zero or less writes nothing.
    byte[] tudezi = _old;
    for (int i = inBytes; i < inBytes + size; i++) {
      tudezi[i] = _new[i - inBytes];
    }
    return tudezi;
  }

  public void dismissDialog() {
    // Posted so the check and dismiss run on the UI thread; progressDialog must already be
    // assigned when this runs.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    });
  }

  /**
   * 验 证 钱 包 金 额 的 正 确 有 效
   *
   * @param in 卡片公共应用信息
   * @param isNext 为 true 时校验备份区
   * @return 是否有效
   */
  private boolean validWalletMoney(M1_CARD_PUBLIC_APP_INFO in, boolean isNext) {
    // All three checks must pass, in order: both money fields equal, the inverse matches, and
    // place2 matches the fixed pattern.
    if (isNext) {
      if (Arrays.equals(StructUtil.Unsigned8ToBytes(in.moneyCopy),
              StructUtil.Unsigned8ToBytes(in.money2Copy))) {
        if (compareMoney(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.inverseMoneyCopy))) {
          byte[] place = StructUtil.Unsigned8ToBytes(in.place2Copy);
          String placeS = HexUtil.bytesToHexString(place);
          // String equals is case-sensitive, so this literal must match the case bytesToHexString
          // produces.
          if (placeS.equals("09f609f6")) {
            return true;
          }
        }
      }
    } else {
      byte[] b1 = StructUtil.Unsigned8ToBytes(in.money);
      byte[] b2 = StructUtil.Unsigned8ToBytes(in.money2);
      boolean organicBoolean = Arrays.equals(b1, b2);
      if (organicBoolean) {
        if (compareMoney(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.inverseMoney))) {
          byte[] place = StructUtil.Unsigned8ToBytes(in.place2);
          String placeS = HexUtil.bytesToHexString(place);
          if (placeS.equals("09f609f6")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * 验 证 公 共 数 据 信 息
   *
   * @param in 卡片公共应用信息
   * @param isNext 为 true 时校验备份区
   * @return 是否有效
   */
  private boolean validPublicInfo(M1_CARD_PUBLIC_APP_INFO in, boolean isNext) {
    boolean isValid = false;
    if (isNext) {
      // && short-circuits, so later fields are checked only if earlier ones pass; the same
      // case-sensitive rule applies to this literal.
      isValid = (

              Arrays.equals(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.money2Copy))
                      && compareMoney(StructUtil.Unsigned8ToBytes(in.moneyCopy), StructUtil.Unsigned8ToBytes(in.inverseMoneyCopy))
                      && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(in.place2Copy)).equals("09F609F6"));
    } else {
      isValid = (

              ( Arrays.equals(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.money2)))
                      && compareMoney(StructUtil.Unsigned8ToBytes(in.money), StructUtil.Unsigned8ToBytes(in.inverseMoney))
                      && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(in.place2)).equals("09F609F6"));
    }
    return isValid;
  }

}

/*
 * Renders strings as square QR code Bitmaps with ZXing. The plain overloads share one
 * BarcodeEncoder, at 500 pixels or a given size with an optional quiet-zone margin; the logo
 * overloads encode with QRCodeWriter at error correction level H and then overwrite a centred
 * square of the module colours with a scaled logo, pixel by pixel. Encoding failures are printed
 * and returned as null.
 */
package com.alrato.changdu.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.BarcodeEncoder;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ZxingUtils {
    /**
     * Shared by all plain overloads rather than created per call.
     */
    private static BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

    /**
     * 生成二维码
     *
     * @param content
     * @return
     */
    public static Bitmap createQRCode(String content) {
        try {
            return barcodeEncoder.encodeBitmap(content, BarcodeFormat.QR_CODE, 500, 500);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成二维码
     *
     * @param content
     * @param code_image_size
     * @return
     */
    public static Bitmap createQRCode(String content, int code_image_size) {
        try {
            return barcodeEncoder.encodeBitmap(content, BarcodeFormat.QR_CODE,
                    code_image_size, code_image_size);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成二维码
     *
     * @param content
     * @param code_image_size
     * @param margin
     * @return
     */
    public static Bitmap createQRCode(String content, int code_image_size, int margin) {
        try {
            Map<EncodeHintType, Integer> hints = new HashMap<>();
            // A negative margin becomes 1; zero is passed through and leaves no quiet zone.
            hints.put(EncodeHintType.MARGIN, margin < 0 ? 1 : margin);
            return barcodeEncoder.encodeBitmap(content, BarcodeFormat.QR_CODE, code_image_size, code_image_size, hints);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Half the side of the logo square; each logo call rewrites this shared static as
     * QR_CODE_SIZE/10 before using it.
     */
    private static int IMAGE_HALFWIDTH = 50;//定义二维码图片头像大小
    /**
     * 生成图片大小自适应
     *
     * @param content
     * @param QR_CODE_SIZE
     * @param logo
     * @return
     */
    public static Bitmap createQRCode(String content, int QR_CODE_SIZE, Bitmap logo) {
        // Defaults the quiet-zone margin to 1.
        return createQRCodeWithLogo(content, QR_CODE_SIZE, logo, 1);
    }

    //=======Logo二维码===============================================

    /**
     * 生成图片大小自适应
     *
     * @param content
     * @param QR_CODE_SIZE
     * @param logo
     * @return
     */
    public static Bitmap createQRCode(String content, int QR_CODE_SIZE, Bitmap logo, int margin) {
        return createQRCodeWithLogo(content, QR_CODE_SIZE, logo, margin);
    }

    /**
     * 生成有Logo的二维码
     * @param content
     * @param QR_CODE_SIZE
     * @param logoBitmap
     * @return
     */
    private static Bitmap createQRCodeWithLogo(String content, int QR_CODE_SIZE, Bitmap logoBitmap, int margin) {
        try {
            // The logo spans a fifth of the side: size 500 gives a half width of 50 and a 100 by
            // 100 logo.
            IMAGE_HALFWIDTH = QR_CODE_SIZE/10;
            //1.实现二维码
            Hashtable hst = new Hashtable();
            //指定字符集
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //指定纠错等级
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, margin < 0 ? 1 : margin);

            // Level H is ZXing's highest error correction level, leaving room for the modules the
            // logo covers.
            BitMatrix bm = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE, hst);
            //获得二维码图片的宽高
            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();

            //2.实现Logo
            //logo的中间位置
            int centremW = bmWidth/2;
            int centremH = bmHeight/2;
            //实现图片的缩放
            Matrix matrix = new Matrix();
            // Scale factors stretch the logo to exactly 2*IMAGE_HALFWIDTH on each side: a 200 by
            // 100 logo at size 500 gets sx 0.5 and sy 1.0.
            float sx =  (float)2*IMAGE_HALFWIDTH/logoBitmap.getWidth();
            float sy =  (float)2*IMAGE_HALFWIDTH/logoBitmap.getHeight();
            matrix.setScale(sx, sy);
            //重建bitmap
            logoBitmap =  Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);

            //3.像素数组
            int[] pixels = new int[QR_CODE_SIZE * QR_CODE_SIZE];

            for (int y = 0; y < QR_CODE_SIZE; y++) {
                for (int x = 0; x < QR_CODE_SIZE; x++) {
                    //实现logo背景空间的获取
                    if (x > centremW - IMAGE_HALFWIDTH && x < centremW + IMAGE_HALFWIDTH
                            && y > centremH - IMAGE_HALFWIDTH && y < centremH + IMAGE_HALFWIDTH) {
                        // The strict bounds cover offsets 1 to 2*IMAGE_HALFWIDTH-1 into the scaled
                        // logo, so its first row and column are never drawn: with centre 250 and
                        // half width 50, x runs 201 to 299 and reads logo x 1 to 99.
                        pixels[y * QR_CODE_SIZE + x] = logoBitmap.getPixel(x
                                - centremW + IMAGE_HALFWIDTH, y - centremH
                                + IMAGE_HALFWIDTH);
                        continue;
                    }
                    //生成二维码
                    if (bm.get(x, y)) {
                        // Opaque ARGB black for set modules and opaque white elsewhere.
                        pixels[y * QR_CODE_SIZE + x] = 0xff000000;//BLACK
                    } else {
                        pixels[y * QR_CODE_SIZE + x] = 0xffffffff;//WHITE
                    }
                }
            }
            //4.生成二维码
            Bitmap bitmap = Bitmap
                    .createBitmap(QR_CODE_SIZE, QR_CODE_SIZE, Bitmap.Config.ARGB_8888);
            // Stride equals width, so the array is read row by row as filled above.
            bitmap.setPixels(pixels, 0, QR_CODE_SIZE, 0, 0, QR_CODE_SIZE, QR_CODE_SIZE);
            return bitmap;

        } catch (WriterException e1) {
            e1.printStackTrace();
        }
        return null;
    }
}

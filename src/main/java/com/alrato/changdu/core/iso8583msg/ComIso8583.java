package com.alrato.changdu.core.iso8583msg;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alrato.changdu.MyApplication;
import com.alrato.changdu.R;
import com.alrato.changdu.core.iso8583msg.net.SocketEngine;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.CPU_REGISTRATION_ORDER_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.encrypt.DataConver;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.iso8583.Iso8385Util;
import com.alrato.iso8583.entity.ST_ISO8583;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVException;
import com.alrato.iso8583.tlv.TLVUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.alrato.cfunction.CAppFunction.app_long_to_ascii;
import static com.alrato.changdu.utils.HexUtil.bytesToHexString;

/**
 * 组装8583电文
 */
public class ComIso8583 {
	/**
	 * Log tag for all request methods; subpackageDownload appends the version byte to it so each
	 * chunk log shows which version is being fetched.
	 */
	private static final String TAG = "ComIso8583";
	/**
	 * Engine obtained once in the constructor; every request method hands its packed bytes to its
	 * sendData and unpacks whatever comes back.
	 */
	private SocketEngine socketEngine;

	/**
	 * Used here only to look up localized texts from R.string for exception messages; it plays no
	 * part in building or sending messages.
	 */
	private Context mContext;

	/**
	 * Stores the context and gets the socket engine from SocketEngine.getInstance; nothing is sent
	 * until a request method is called.
	 */
	public ComIso8583(Context context) {
		this.mContext = context;
		socketEngine = SocketEngine.getInstance(context);
	}

	/**
	 * 签到 8583电文 向服务器发送签到报文
	 *
	 * @param psam_number psam卡号
	 *
	 * @return
	 */
	public byte[] qianDao(byte[] psam_number) throws ComIso8583Exception {
		// Terminal sign-in: message code 800, processing code 960000, with the PSAM number as
		// field 48. Unlike most requests in this class it is sent without a getField64 step, so no
		// MAC is placed in the message. Both guard checks throw the same PARAMS_NOT_SET exception,
		// so a caller cannot tell an unloaded configuration from a null PSAM number by the
		// category alone.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		if (psam_number == null) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		// A fresh message object is built on every call. The packer signals failure through
		// getIsSuccessed rather than by throwing, which is why that value is checked right after
		// packing.
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		// The message code 800 is shared by sign-in, heartbeat, status upload, operator sign-in,
		// password change and settlement; in this class those six are told apart by their
		// processing codes (960000, 990000, 990001, 980000, 981000 and 980010).
		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(960000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		// The STAN is fixed at 0 here and in every other request this class builds.
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		// The formatted text has the shape MMdd/HHmmss and the part after the slash is the time;
		// at 14:25:07 it is 142507, parsed as a base-10 number and handed to app_long_to_ascii
		// with width 6.
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		// The part before the slash of the yyyyMMdd/HHmmss text is the eight-digit date, parsed
		// the same way and handed over with width 8.
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number,
				String.format("%1$-32s", RunParamsManager.m_imei), "00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(psam_number);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		// A non-zero getIsSuccessed is the packer's error code; it is appended to the localized
		// message so the failing case can be identified from the text.
		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_error) + send_ST_ISO8583.getIsSuccessed());
		}

		byte[] receive;
		try {
			// Only IOException from sendData is turned into NET_ERROR here; any other exception
			// from the engine passes through unchanged.
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		// A reply that cannot be unpacked is detected through getIsSuccessed on the returned
		// object, as with packing.
		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_error) + receiveSt_iso8583.getIsSuccessed());
		}

		// The response-code bytes are compared as hex text, and only 3030 counts as success; the
		// raw status text becomes the exception's first argument so callers can branch on the
		// exact code.
		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "签到状态：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.terminal_sign_in_failed) + status);
		} else {
			// The reply's field 48 is returned unparsed; interpreting it is left to the caller.
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 心跳
	 *
	 * @return
	 */
	public byte[] heartEcho(byte[] sendByte) throws ComIso8583Exception {
		// Heartbeat: message 800 with processing code 990000 and the caller's bytes as field 48.
		// Unlike qianDao it goes through getField64 before sending, so it needs a usable
		// RunParamsManager.workKey, and its unpack and reply-code failures carry literal text
		// instead of string resources.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		if (sendByte == null) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(990000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number,
				String.format("%1$-32s", RunParamsManager.m_imei), "00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(sendByte);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_error) + send_ST_ISO8583.getIsSuccessed());
		}
		// getField64 must run after the pack check: it slices the packed bytes by fixed offsets,
		// so it needs a successfully packed message to work on.
		sendBytes = getField64(sendBytes, send_ST_ISO8583);
		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			// Only the numeric unpack error code is reported here, with no localized prefix.
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR", receiveSt_iso8583.getIsSuccessed() + "");
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "心跳：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", "心跳应答" + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 上送设备状态
	 *
	 * @return
	 */
	public byte[] upDeviceStatus(double lat, double lon) throws ComIso8583Exception {

		// Status upload: message 800 with processing code 990001. Field 48 is built inside from
		// the coordinates rather than passed in, and the message is sent without a MAC, as in
		// qianDao. A non-3030 reply reuses the same literal failure text as heartEcho.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(990001L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());

		// 经纬度
		JsonObject jsonObject = new JsonObject();
		// Latitude and longitude are joined with a comma in Java's default double text form; 1.5
		// and 2.25 give the property GPS with the value 1.5,2.25, which Gson then writes as a
		// one-property JSON object.
		jsonObject.addProperty("GPS", lat + "," + lon);
		// StringUtils.stringToByteArray turns the JSON text into the field-48 bytes; the character
		// encoding used is whatever that helper applies.
		send_ST_ISO8583.setsField48(StringUtils.stringToByteArray(new Gson().toJson(jsonObject)));

		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number,
				String.format("%1$-32s", RunParamsManager.m_imei), "00000000000000000000"));
		// The packed bytes go to the socket as they are; no getField64 step follows in this
		// method.
		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_error) + send_ST_ISO8583.getIsSuccessed());
		}

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR", receiveSt_iso8583.getIsSuccessed() + "");
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "状态上报：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", "心跳应答" + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 获取车辆版本号
	 *
	 * @param sendField48 发送报文数据段
	 *
	 * @return
	 */
	public byte[] edgeComputRequest(byte[] sendField48) throws ComIso8583Exception {
		// Message code 700 with processing code 0, field 63 from make63Field and the caller's
		// field 48, sent without a MAC. Only the null check on field 48 guards entry;
		// RunParamsManager.isLoad() is not consulted here. A non-3030 reply is raised as
		// ISO8583MSG_ERROR with a null status, so the reply code cannot be read from the
		// exception's first argument.
		if (sendField48 == null) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(700L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(make63Field());
		// 48域
		send_ST_ISO8583.setsField48(sendField48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			// The pack error text here is a literal string rather than a string resource.
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					"获取车辆版本报文封装出错，错误代码：" + send_ST_ISO8583.getIsSuccessed());
		}

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_error) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "应答状态status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_error) + receiveSt_iso8583.getIsSuccessed());
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 分包下载，每包最多 1024 字节
	 *
	 * @param fileSize 文件大小
	 *
	 * @return
	 */
	public byte[] subpackageDownload(byte version, int fileSize, String v16, String version1_0, byte[] cosid_number) throws ComIso8583Exception {
		// Downloads a file of fileSize bytes in chunks of at most 1024, each chunk a separate
		// downloadFile round trip whose field 48 comes from Field48Util.makeField48(version, v16,
		// version1_0, offset, length). cosid_number is passed as downloadFile's field63 argument,
		// so it replaces the make63Field terminal block for these requests. Each reply's field 48
		// is read as a two-byte length followed by the chunk data.
		byte[] remain;
		// Files under 1024 bytes take one request at offset 0; the two-byte prefix is dropped and
		// everything after it is returned without being compared to fileSize. A size of exactly
		// 1024 goes to the loop branch and runs one pass.
		if (fileSize < 1024) {
			byte[] sent = Field48Util.makeField48(version, v16, version1_0, 0, fileSize);
			remain = downloadFile(sent, cosid_number);
			return Arrays.copyOfRange(remain, 2, remain.length);
		} else {
			int loop = 0;
			// The chunk count is fileSize divided by 1024 rounded up: 2500 bytes leave a remainder
			// of 452, so loop = 2 + 1 = 3, while 2048 bytes leave none and give exactly 2.
			if (fileSize % 1024 > 0) {
				loop = fileSize / 1024 + 1;
			} else {
				loop = fileSize / 1024;
			}
			remain = new byte[0];
			int current = 0;
			for (int i = 0; i < loop; i++) {
				// For 2500 bytes the passes request 1024 at offset 0, 1024 at offset 1024, and
				// min(2500 - 2048, 1024) = 452 at offset 2048.
				int length = Math.min(fileSize - current, 1024);
				byte[] sent = Field48Util.makeField48(version, v16, version1_0, current, length);
				Log.d(TAG + version, "文件大小: " + fileSize + " 已经下载: " + current + " 本次下载: " + length);
				byte[] tmp = downloadFile(sent, cosid_number);
				// The first two reply bytes are the chunk length as read by BytesUtil.bytes2ToInt;
				// a reply shorter than two bytes fails here with an index exception.
				byte[] len = new byte[] {tmp[0], tmp[1]};
				int lenNumber = BytesUtil.bytes2ToInt(len);

				// A length from the server that differs from the requested one stops the whole
				// download with IllegalStateException, which is not a ComIso8583Exception, so
				// callers catching only the latter do not see it.
				if (lenNumber != length) {
					throw new IllegalStateException(
							"expect download " + length + " but actually download " + lenNumber);
				}
				current += length;
				// Exactly length bytes after the prefix are taken; extra trailing bytes are
				// ignored, and if the reply is shorter, Arrays.copyOfRange fills the gap with zero
				// bytes. The offset advances only after a chunk is accepted.
				remain = BytesUtil.concatArrays(remain, Arrays.copyOfRange(tmp, 2, length + 2));
			}
			return remain;
		}
	}

	/**
	 * Convenience form that sends the given field 48 with the standard make63Field terminal block.
	 */
	public byte[] downloadFile(byte[] field48) throws ComIso8583Exception {
		return downloadFile(field48, make63Field());
	}

	/**
	 * Builds the field-63 terminal block: 0000, 06, the window number prefixed with 00, twelve
	 * zeros, the dot number prefixed with 00, the IMEI left-justified and space-padded to at least
	 * 32 characters, and twenty zeros. With a 2-character window number and a 4-character dot
	 * number that is 4 + 2 + 4 + 12 + 6 + 32 + 20 = 80 bytes. The other methods pass the same
	 * parts inline, apart from stationFileDownload.
	 */
	private byte[] make63Field() {
		return stringsTobyte("0000", "06", "00" + RunParamsManager.window_number, "000000000000",
				"00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000");
	}

	/**
	 * 下载文件
	 *
	 * @return
	 */
	public byte[] downloadFile(byte[] field48, byte[] field63) throws ComIso8583Exception {
		// File download request: message 820, processing code 900000, the caller's field 48 and
		// field 63, with a MAC. It logs the full request and reply as hex. On 3030 it returns the
		// reply's raw field 48, which subpackageDownload then reads as a two-byte length followed
		// by data.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(820L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(900000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd/HHmmss", Locale.getDefault());
		String currentTime1 = df1.format(new Date());
		String[] split = currentTime1.split("/");
		String localTime = split[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		String localDate = split[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 48域
		send_ST_ISO8583.setsField48(field48);
		// 63域

		send_ST_ISO8583.setsField63(field63);
		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);
		Log.d(TAG, "downloadFile: 请求报文: " + bytesToHexString(sendBytes));
		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_of_file_error) + send_ST_ISO8583.getIsSuccessed());
		}
		Log.d(TAG, "downloadFile: 打包报文成功 " + send_ST_ISO8583.getIsSuccessed());

		byte[] receive;
		// The MAC is added after the request was logged above, so the logged hex still shows the
		// trailing 8 bytes as packed, before signing.
		sendBytes = getField64(sendBytes, send_ST_ISO8583);
		try {
			receive = socketEngine.sendData(sendBytes);
			Log.d(TAG, "downloadFile: 响应报文: " + bytesToHexString(receive));
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			Log.e(TAG, "downloadFile: 响应报文解包失败 !!!");
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_of_file_error) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "文件下载状态：status：" + status);
		// Comparing from the literal side keeps a null status from throwing here; it then simply
		// counts as a failure.
		if (!"3030".equals(status)) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.file_download_failed));
		} else {
			byte[] field48Data = receiveSt_iso8583.getsField48();
			Log.d(TAG, "文件下载数据:" + bytesToHexString(field48Data));
			return field48Data;
		}
	}

	/**
	 * 驿站文件下载
	 *
	 * @param paramVersion 写入63域中网点号的位置
	 *
	 * @return
	 */
	public byte[] stationFileDownload(byte[] field48, String paramVersion) throws ComIso8583Exception {
		// The same 820 / 900000 request as downloadFile, with a MAC, but field 63 is assembled
		// inline with paramVersion in the slot where the dot number normally goes. The block
		// therefore has the make63Field shape with a different value in that one position.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(820L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(900000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());

		// 63域：窗口号、参数版本号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + paramVersion, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_of_file_error) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);
		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_of_file_error) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "文件下载状态：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.file_download_failed));
		} else {
			byte[] field48Data = receiveSt_iso8583.getsField48();
			Log.d(TAG, "文件下载数据:" + bytesToHexString(field48Data));
			return field48Data;
		}
	}

	/**
	 * 操作员签到
	 *
	 * @return
	 */
	public ManagerQianDaoParams managerQiandao(byte[] open_id) throws Exception {
		// Operator sign-in: message 800, processing code 980000, open_id as field 48, with a MAC.
		// On success the reply's field 48 is parsed as TLV: some tags fill a ManagerQianDaoParams
		// that is returned, and others are written straight into RunParamsManager's static fields.
		// The method is declared to throw Exception rather than only ComIso8583Exception.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(980000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		SimpleDateFormat signTimeSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//设置日期格式
		String signTime = signTimeSdf.format(new Date());//仅在没有交易笔数时更新签到时间，否则沿用已保存的签到时间
		// A fresh sign time is recorded only when all three ServerParamsManager counters are 0; if
		// any of them is non-zero, the time stored under sign_time is reused, with the current
		// time passed as obtainData's default.
		if (ServerParamsManager.getRechargeBiShu(MyApplication.getInstance()) == 0 &&
				ServerParamsManager.getConsumeByQR(MyApplication.getInstance()) == 0 &&
				ServerParamsManager.getConsumeBiShu(MyApplication.getInstance()) == 0) {
			// This runs before the request is sent, so RunParamsManager.mSignTime and the stored
			// sign_time are set even when the sign-in later fails.
			RunParamsManager.mSignTime = signTime;
			SharedPreferencesUtil.saveData(MyApplication.getInstance(), "sign_time", signTime);
		} else {
			RunParamsManager.mSignTime = (String) SharedPreferencesUtil.obtainData(MyApplication.getInstance(), "sign_time", signTime);
		}

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());

		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(open_id);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_encapsulation_of_operator_error) + send_ST_ISO8583.getIsSuccessed());
		}

		// The MAC uses RunParamsManager.workKey as it stands before this sign-in's reply has been
		// read.
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.message_unencapsulation_of_operator_error) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "签到状态：status：" + status);
		if (!status.equals("3030")) {
			// Every non-3030 reply is reported with the password error text, whatever the code.
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.sign_in_pwd_error));
		} else {

			byte[] field48Data = receiveSt_iso8583.getsField48();
			Log.d(TAG, "操作员签到数据:" + bytesToHexString(field48Data));
			try {
				ManagerQianDaoParams managerQianDaoParams = new ManagerQianDaoParams();
				Log.d(TAG, "操作员签到数据:" + "123");
				// A TLVException from this parse maps to suffix 02, a missing work key to 01, and
				// any other exception, such as a failure while decoding text, to 03.
				List<TLV> tlvList = TLVUtil.unPackTLVData(field48Data);
				Log.d(TAG, "操作员签到数据:" + "1234");
				for (TLV tlv : tlvList) {
					Log.d(TAG, "操作员签到数据:" + "1235");
					// Tags are compared as decimal ints in the 0x9F range; 40735 is 0x9F1F, as the
					// log below shows, and later methods write such tags as hex literals instead.
					if (tlv.getTag() == 40731) {
						managerQianDaoParams.setKey_center_merchant_no(tlv.getValue());
					} else if (tlv.getTag() == 40735) {
						Log.d(TAG, "0x9F1F == :" + bytesToHexString(tlv.getValue()));
						managerQianDaoParams.setKey_center_count(tlv.getValue());
						Log.d("TAG", "getMac2 0x9F1F:" + bytesToHexString(managerQianDaoParams.getKey_center_count_str().getBytes()));
					} else if (tlv.getTag() == 40736) {
						managerQianDaoParams.setCurrent_recharge_count(tlv.getValue());
						Log.d("TAG", "getMac2 0x9F20:" + managerQianDaoParams.getCurrent_recharge_count_int());
						Log.d(TAG, "RunParamsManager.count:" + RunParamsManager.count);
					} else if (tlv.getTag() == 40738) {
						managerQianDaoParams.setCurrent_consume_count(tlv.getValue());
						Log.d("TAG", "getMac2 0x9F22:" + managerQianDaoParams.getCurrent_consume_count_int());
						Log.d(TAG, "RunParamsManager.consume_count:" + RunParamsManager.consume_count);
					} else if (tlv.getTag() == 40929) {
						managerQianDaoParams.setKey_work(tlv.getValue());
					} else if (tlv.getTag() == 40712) {
						// This tag and the four after it are not part of the returned object: they
						// go straight into RunParamsManager's static fields and stay changed even
						// if the method throws afterwards for a missing work key.
						RunParamsManager.cardCode = BcdUtil.bytesToBcdString(tlv.getValue());
						Log.d("WelcomeActivity", "cardCode:" + RunParamsManager.cardCode);
					} else if (tlv.getTag() == 40806) {
						// 商户名按 UTF-8 解析并去掉空格
						RunParamsManager.mMerchant = new String(tlv.getValue(), "UTF-8").trim();
						Log.d("WelcomeActivity", "mMerchant:" + RunParamsManager.mMerchant);
					} else if (tlv.getTag() == 40808) {
						RunParamsManager.mDot = new String(tlv.getValue(), "UTF-8").trim();
						Log.d("WelcomeActivity", "mDot:" + RunParamsManager.mDot);
					} else if (tlv.getTag() == 40809) {
						RunParamsManager.mWindow = new String(tlv.getValue(), "UTF-8").trim();
						Log.d("WelcomeActivity", "mWindow:" + RunParamsManager.mWindow);
					} else if (tlv.getTag() == 40795) {
						RunParamsManager.title = new String(tlv.getValue(), "UTF-8").trim();
						Log.d("WelcomeActivity", "title:" + RunParamsManager.title);
					}
				}
				// The work key is the one value the reply must carry; without it the sign-in fails
				// with suffix 01 even though the server answered 3030.
				if (managerQianDaoParams.getKey_work() == null || managerQianDaoParams.getKey_work().length == 0) {
					throw new ComIso8583Exception(null, "FIELD_39_ERROR",
							mContext.getString(R.string.parsing_data_error) + "01");
				}
				Log.d(TAG, "managerQianDaoParams:" + managerQianDaoParams.toString());
				return managerQianDaoParams;
			} catch (TLVException e) {
				throw new ComIso8583Exception(null, "FIELD_39_ERROR",
						mContext.getString(R.string.parsing_data_error) + "02");
			} catch (ComIso8583Exception e) {
				// Re-thrown unchanged so that the 01 error raised above is not caught by the
				// generic handler below and relabelled as 03.
				throw e;
			} catch (Exception e) {
				throw new ComIso8583Exception(null, "FIELD_39_ERROR",
						mContext.getString(R.string.parsing_data_error) + "03");
			}
		}
	}

	/**
	 * 操作员修改密码
	 *
	 * @param pwds 新旧密码
	 *
	 * @return
	 */
	public byte[] managerModifyPassword(byte[] pwds) throws ComIso8583Exception {
		// Password change: message 800, processing code 981000, the caller's bytes as field 48,
		// with a MAC. Reply code 3535 gets its own message, as the inline note says; any other
		// non-3030 code falls through to the general error with the code appended. On success the
		// reply's field 48 is returned unparsed.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(981000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());

		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域

		send_ST_ISO8583.setsField48(pwds);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.operator_changing_password_failed) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);
		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.unencapsulation_of_perator_changing_password_failed) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "签到状态：status：" + status);
		if (!status.equals("3030")) {
			// The specific code is tested first so that it never reaches the generic failure
			// below.
			if (status.equals("3535")) { //原密码错误
				throw new ComIso8583Exception(status, "FIELD_39_ERROR",
						mContext.getString(R.string.old_pwd_error_try_again));
			}
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.operator_change_pwd_error) + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 参数获取
	 *
	 * @return
	 */
	public ServerParams runParaFromServer() throws ComIso8583Exception {
		// Reads server-side limits: message 820 with processing code 960000, the same processing
		// code as qianDao but a different message code, no field 48, with a MAC. The reply's field
		// 48 is parsed as TLV and four BCD tags are read into a new ServerParams; a tag that does
		// not appear leaves that field at whatever ServerParams starts with.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(820L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(960000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());

		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.encapsulation_error) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);
		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);
		System.out.println("receiveSt_iso8583 == > " + receiveSt_iso8583.getIsSuccessed());
		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.unencapsulation_error) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "签到状态：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.inquiry_failed) + status);
		} else {
			byte[] field48Data = receiveSt_iso8583.getsField48();
			try {
				List<TLV> tlvList = TLVUtil.unPackTLVData(field48Data);
				ServerParams serverParams = new ServerParams();
				for (TLV tlv : tlvList) {
					// Tags 40762, 40765, 40766 and 40767 are each converted with BcdUtil.bcdToInt;
					// other tags are ignored, and a repeated tag overwrites the earlier value.
					if (tlv.getTag() == 40762) {
						serverParams.merchAbleMoney = BcdUtil.bcdToInt(tlv.getValue());
					} else if (tlv.getTag() == 40765) {
						serverParams.rechargeMoneyOnly = BcdUtil.bcdToInt(tlv.getValue());
					} else if (tlv.getTag() == 40766) {
						serverParams.totalRechargeMoney = BcdUtil.bcdToInt(tlv.getValue());
					} else if (tlv.getTag() == 40767) {
						serverParams.cardMaxBalance = BcdUtil.bcdToInt(tlv.getValue());
					}
				}
				// All four values must be non-negative after parsing or the call fails with suffix
				// 01; a TLV parse failure gives suffix 02 instead.
				if (serverParams.merchAbleMoney < 0
						|| serverParams.rechargeMoneyOnly < 0
						|| serverParams.totalRechargeMoney < 0
						|| serverParams.cardMaxBalance < 0
				) {
					throw new ComIso8583Exception(null, "FIELD_39_ERROR",
							mContext.getString(R.string.paramter_parsing_failed) + "01");
				}
				Log.d(TAG, "serverParams:" + serverParams.toString());
				return serverParams;
			} catch (TLVException e) {
				throw new ComIso8583Exception(null, "FIELD_39_ERROR",
						mContext.getString(R.string.paramter_parsing_failed) + "02");
			}
		}
	}

	/**
	 * 获取MAC2
	 *
	 * @param field48 请求48域数据
	 * @param type    0：MAC2 为4字节，1：MAC2 为16字节
	 * @return
	 */
	public MAC2 getMac2(byte[] field48, int type) throws ComIso8583Exception {
		// Requests MAC2 for a recharge: message 220, processing code 930000, the caller's field
		// 48, with a MAC. Several reply codes map to their own exception categories before the
		// generic check: 3632 with the card-status text, 3941 as FIELD_39_9A, 3230 as FIELD_32_30
		// and 3431 as FIELD_34_31. Every other non-3030 code is a generic recharge failure
		// carrying the code.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		// Message code 220 is shared by getMac2, sureRecharge, checkOrder, refundTicket,
		// cancelRecharge, getRegistrationMac2 and getRechargeConfirmation, each with its own
		// processing code.
		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(930000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);
		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.mac2_error) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					"获取mac2报文解封出错，错误代码：" + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "获取mac2：status：" + status);
		// The specific codes are tested before the generic non-3030 branch, so their categories
		// take priority over FIELD_39_ERROR.
		if (status.equals("3632")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.card_status_abnormal) + status);
		} else if (status.equals("3941")) {
			throw new ComIso8583Exception(status, "FIELD_39_9A", mContext.getString(R.string.operator_status_error) + "9A");
		} else if (status.equals("3230")) {
			throw new ComIso8583Exception(status, "FIELD_32_30", mContext.getString(R.string.balance_is_insufficient));
		} else if (status.equals("3431")) { //黑卡
			throw new ComIso8583Exception(status, "FIELD_34_31", mContext.getString(R.string.loss_of_card));
		} else if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.recharge_failed) + status);
		} else {


			byte[] field48Data = receiveSt_iso8583.getsField48();
			MAC2 mac2 = new MAC2();
			try {
				List<TLV> tlvList = TLVUtil.unPackTLVData(field48Data);
				for (TLV tlv : tlvList) {
					// Five tags fill the MAC2 object; a repeated tag overwrites the earlier value,
					// and a tag that does not appear leaves that field as MAC2 initializes it.
					if (tlv.getTag() == 40783) {
						mac2.mac2 = tlv.getValue();
					} else if (tlv.getTag() == 40771) {
						mac2.date = tlv.getValue();
					} else if (tlv.getTag() == 40775) {
						mac2.newCardExDate = tlv.getValue();
					} else if (tlv.getTag() == 40794) {
						mac2.mPrintTitle = tlv.getValue();
					} else if (tlv.getTag() == 40749) {
						mac2.mCardType = tlv.getValue();
					}
				}
				bytesToHexString(mac2.mac2);
				// The length check depends on type: 0 demands exactly 4 bytes and 1 exactly 16,
				// while any other type value skips the check and returns whatever arrived,
				// possibly with a null mac2.
				if (type == 0) {
					if (mac2.mac2 == null || mac2.mac2.length != 4) {
						throw new ComIso8583Exception(status, "FIELD_39_ERROR",
								mContext.getString(R.string.get_mac_error) + "01");
					}
				} else if (type == 1) {
					if (mac2.mac2 == null || mac2.mac2.length != 16) {
						throw new ComIso8583Exception(status, "FIELD_39_ERROR",
								mContext.getString(R.string.get_mac_error) + "01");
					}
				}
				return mac2;
			} catch (TLVException e) {
				throw new ComIso8583Exception(status, "FIELD_39_ERROR",
						mContext.getString(R.string.get_mac_error) + "03");
			}
		}
	}

	/**
	 * 确认充值完成
	 *
	 * @param field48 请求48域数据
	 * @return
	 */
	public byte[] sureRecharge(byte[] field48) throws ComIso8583Exception {
		// Confirms a finished recharge: message 220, processing code 930001, the caller's field
		// 48, with a MAC. A non-3030 reply throws; otherwise the value of the first matching TLV
		// tag is returned. When the tag does not appear, or field 48 cannot be parsed as TLV, the
		// result is null instead of an exception, so callers have to handle null separately from
		// failure.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(930001L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);
		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "确认充值：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.confirm_recharge_error) + status);
		} else {
			byte[] field48Data = receiveSt_iso8583.getsField48();
			// 取 48 域中标签 0x9F53 的值，解析失败时返回 null
			try {
				List<TLV> tlvList = TLVUtil.unPackTLVData(field48Data);
				for (TLV tlv : tlvList) {
					// The loop returns at the first match, so a later repeat of the tag is never
					// read.
					if (tlv.getTag() == 40787) {
						return tlv.getValue();
					}
				}
			} catch (TLVException e) {

			}
		}
		return null;
	}

	/**
	 * 检票
	 *
	 * @param field48 请求48域数据
	 * @return
	 */
	public byte[] checkOrder(byte[] field48) throws ComIso8583Exception {
		// Ticket check: message 220, processing code 940000, the caller's field 48, with a MAC;
		// the reply's raw field 48 is returned on 3030. Pack and unpack failures reuse the
		// confirm_error_code text.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(940000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "检票：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.check_ticket_error) + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * Ticket refund: the same shape as checkOrder but with processing code 940001 and the
	 * refund_ticket_fail text on a non-3030 reply; the reply's field 48 is returned unparsed on
	 * success.
	 */
	public byte[] refundTicket(byte[] field48) throws ComIso8583Exception {
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(940001L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "退票：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.refund_ticket_fail) + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	/**
	 * 批量上送（320 报文）
	 *
	 * @param field48
	 *
	 * @return
	 */
	public byte[] batchDelivery(byte[] field48) throws ComIso8583Exception {
		// Batch upload: message 320, processing code 0, the caller's field 48, with a MAC. The
		// result is null on success, so the only sign of success is returning without an
		// exception.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		// Message code 320 is used by both batchDelivery overloads and by posJieSuanDetails.
		byte[] messageCode = app_long_to_ascii(320L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "消费：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.confirm_recharge_error) + status);
		} else {
			return null;
		}
	}

	/**
	 * 批量上送（320 报文），附带60域并使用扩展位图
	 *
	 * @param field48
	 *
	 * @return
	 */
	public byte[] batchDelivery(byte[] field48, byte[] fieldv60) throws ComIso8583Exception {
		// The same batch upload as the one-argument form, but it also sets field 60 to fieldv60
		// and installs an explicit 16-byte bitmap through setsBitMap before packing. fieldv60 must
		// not be null, since its length is read directly. How pack8583 combines this bitmap with
		// the fields that are set is decided inside Iso8385Util.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(320L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		BitSet ret = new BitSet(64);
		// Only index 27 is set: 27 / 8 = 3 and 7 - 27 % 8 = 4, so the loop below turns it into
		// bitmap2[3] = 0x10.
		ret.set(27);

		// 16 字节位图：前 8 字节首位置 1 表示带扩展位图，后 8 字节按 BitSet 置位
		byte[] bitmap = new byte[8];
		bitmap[0] |= 0x80;
		byte[] bitmap2 = new byte[8];
		for (int i = 0; i < 64; i++) {
			if (ret.get(i)) {
				// Index i maps to byte i / 8 and counts bits from the most significant end, so
				// index 0 would be 0x80 in the first byte.
				bitmap2[i / 8] |= (byte) (1 << (7 - i % 8));
			}
		}
		// With index 27 set, the joined 16 bytes are 0x80 at byte 0, 0x10 at byte 11 (8 + 3) and
		// zero everywhere else.
		byte[] bitmap1 = new byte[16];
		System.arraycopy(bitmap, 0, bitmap1, 0, 8);
		System.arraycopy(bitmap2, 0, bitmap1, 8, 8);
		send_ST_ISO8583.setsBitMap(bitmap1);


		ByteBuffer arryLen = ByteBuffer.allocate(2);
		arryLen.order(ByteOrder.BIG_ENDIAN);
		arryLen.putShort((short) fieldv60.length);
		byte[] converter = arryLen.array();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(converter, 0, 2);
		output.write(fieldv60, 0, fieldv60.length);
		Log.e(TAG, "intToTwoBytesOfBigEndian: " + bytesToHexString(BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.bytes2ToInt(converter))));
		Log.e(TAG, "szField60Bytes: " + bytesToHexString(fieldv60));
		send_ST_ISO8583.setSzField60(fieldv60);


		// 48域
		send_ST_ISO8583.setsField48(field48);

		// The bitmap and field 60 are set before packing, so whatever the packer emits for them is
		// covered by the MAC that getField64 computes.
		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "消费：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.confirm_recharge_error) + status);
		} else {
			return null;
		}
	}

	/**
	 * 撤销充值
	 *
	 * @return
	 */
	public byte[] cancelRecharge(byte[] field48) throws ComIso8583Exception {
		// Recharge cancellation: message 220, processing code 980010, the caller's field 48, with
		// a MAC. It returns null on success, and a non-3030 reply uses the confirm_recharge_error
		// text.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(980010L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "撤销充值：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.confirm_recharge_error) + status);
		} else {
			return null;
		}
	}

	/**
	 * pos 结算
	 *
	 * @param field48
	 *
	 * @return
	 */
	public boolean posJieSuan(byte[] field48) throws ComIso8583Exception {
		// Settlement: message 800 with processing code 980010, the same processing code as
		// cancelRecharge but a different message code, with a MAC. It returns true on 3030 and
		// false on 3935 instead of throwing, so that code is a normal outcome for the caller; any
		// other code throws.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(800L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(980010L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.encapsulation_of_pos) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.unencapsulation_of_pos) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "确认结算：status：" + status);
		// 3935 is checked first so that it never reaches the generic failure branch.
		if (status.equals("3935")) {
			return false;
		} else if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.pos_settlement_failure) + status);
		} else {
			return true;
		}
	}

	/**
	 * pos 结算详情列表
	 *
	 * @param field48
	 */
	public void posJieSuanDetails(byte[] field48) throws ComIso8583Exception {
		// Settlement detail upload: message 320, processing code value 20, the caller's field 48,
		// with a MAC. Nothing is returned; finishing without an exception means the server
		// answered 3030.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(320L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(20, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss");//设置日期格式
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss");//设置日期格式
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.pos_error) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.unencapsulation_of_pos_erro) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "结算详情：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.pos_detail_erro) + status);
		}
	}

	/**
	 * 补登订单查询
	 *
	 * @param field48 请求48域数据
	 * @return
	 */
	public CPU_REGISTRATION_ORDER_INFO queryRegistrationOrder(byte[] field48) throws ComIso8583Exception {
		// Registration order lookup: message 260, processing code 920000, the caller's field 48,
		// with a MAC. 3632 throws with the card-status text and other non-3030 codes throw with
		// the query error text. A null field 48 or a TLV parse failure, which is only logged,
		// gives a null result rather than an exception, so null means no order data.
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(260L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(920000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss", Locale.getDefault());
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss", Locale.getDefault());
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息
		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "补登订单查询：status：" + status);
		if (status.equals("3632")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.card_status_abnormal) + status);
		}

		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.query_error_code) + status);
		}

		byte[] retMessage = receiveSt_iso8583.getsField48();
		List<TLV> retTlvs = null;
		if (retMessage != null) {
			try {
				retTlvs = TLVUtil.unPackTLVData(retMessage);
			} catch (TLVException e) {
				Log.e(TAG, "消息TLV解包失败：" + e.getEXCEPTION_INFO());
			}
		}

		if (retTlvs == null) {
			return null;
		}

		Log.d(TAG, "xyz_tlv size" + retTlvs.size());
		CPU_REGISTRATION_ORDER_INFO cpu_registration_order_info = new CPU_REGISTRATION_ORDER_INFO();
		for (TLV tlv : retTlvs) {
			Log.d(TAG, "xyz_tlv" + bytesToHexString(tlv.getValue()));
			// Tags here are hex literals, 0x9F31 and 0x9F60 to 0x9F62, and any other tag is
			// ignored. orderAmount and orderType stay as BCD digit text, orderStatus becomes an
			// int, and orderNo is UTF-8 text trimmed of surrounding spaces.
			switch (tlv.getTag()) {
				case 0x9F31:
					cpu_registration_order_info.orderAmount = BcdUtil.bytesToBcdString(tlv.getValue());
					Log.d(TAG, "订单金额：" + cpu_registration_order_info.orderAmount);
					break;
				case 0x9f60:
					cpu_registration_order_info.orderNo = new String(tlv.getValue(), StandardCharsets.UTF_8).trim();
					Log.d(TAG, "订单号：" + cpu_registration_order_info.orderNo);
					break;
				case 0x9f61:
					cpu_registration_order_info.orderStatus = BcdUtil.bcdToInt(tlv.getValue());
					Log.d(TAG, "订单状态：" + cpu_registration_order_info.orderStatus);
					break;
				case 0x9f62:
					cpu_registration_order_info.orderType = BcdUtil.bytesToBcdString(tlv.getValue());
					Log.d(TAG, "订单类型：" + cpu_registration_order_info.orderType);
					break;
			}
		}

		return cpu_registration_order_info;
	}

	/**
	 * Gets the recharge MAC2 for a registration order: message 220 with processing code 920000,
	 * the same processing code as queryRegistrationOrder but a different message code, with a MAC.
	 * Reply codes map to the same categories as in getMac2. Returns the hex text of tag 0x9F4F, an
	 * empty string when that tag does not appear, or null when field 48 is missing or not valid
	 * TLV.
	 */
	public String getRegistrationMac2(byte[] field48) throws ComIso8583Exception {
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(920000L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss", Locale.getDefault());
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss", Locale.getDefault());
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));

		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "补登订单获取充值MAC2：status：" + status);
		if (status.equals("3632")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR", mContext.getString(R.string.card_status_abnormal) + status);
		} else if (status.equals("3941")) {
			throw new ComIso8583Exception(status, "FIELD_39_9A", mContext.getString(R.string.operator_status_error) + "9A");
		} else if (status.equals("3230")) {
			throw new ComIso8583Exception(status, "FIELD_32_30", mContext.getString(R.string.balance_is_insufficient));
		} else if (status.equals("3431")) { //黑卡
			throw new ComIso8583Exception(status, "FIELD_34_31", mContext.getString(R.string.loss_of_card));
		} else if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.recharge_failed) + status);
		}

		byte[] retMessage = receiveSt_iso8583.getsField48();
		List<TLV> retTlvs = null;
		if (retMessage != null) {
			try {
				retTlvs = TLVUtil.unPackTLVData(retMessage);
			} catch (TLVException e) {
				Log.e(TAG, "消息TLV解包失败：" + e.getEXCEPTION_INFO());
			}
		}

		if (retTlvs == null) {
			return null;
		}

		Log.d(TAG, "xyz_tlv size" + retTlvs.size());
		String MAC2 = "";
		for (TLV tlv : retTlvs) {
			Log.d(TAG, "xyz_tlv" + bytesToHexString(tlv.getValue()));
			// No early return here, so if the tag appears more than once the last value wins.
			if (tlv.getTag() == 0x9F4F) {
				MAC2 = bytesToHexString(tlv.getValue());
				Log.d(TAG, "MAC2：" + MAC2);
			}
		}

		return MAC2;
	}

	/**
	 * Confirms the registration-order recharge: message 220, processing code 920001, the caller's
	 * field 48, with a MAC, returning the reply's raw field 48 on 3030. A non-3030 reply uses the
	 * ticket-check error text.
	 */
	public byte[] getRechargeConfirmation(byte[] field48) throws ComIso8583Exception {
		if (!RunParamsManager.isLoad()) {
			throw new ComIso8583Exception(null, "PARAMS_NOT_SET",
					mContext.getString(R.string.terminal_parameter_not_complet));
		}
		ST_ISO8583 send_ST_ISO8583 = new ST_ISO8583();

		byte[] messageCode = app_long_to_ascii(220L, 4);
		send_ST_ISO8583.setSzMsgCode(messageCode);
		// 处理码
		byte[] procCode = app_long_to_ascii(920001L, 6);
		send_ST_ISO8583.setSzProcCode(procCode);

		// STAN(000000-999999)流水号
		byte[] b = app_long_to_ascii(0, 6);
		send_ST_ISO8583.setSzSTAN(b);

		// 本地交易时间HHMMSS
		SimpleDateFormat df1 = new SimpleDateFormat("MMdd/HHmmss", Locale.getDefault());
		String currentTime1 = df1.format(new Date());
		String localTime = currentTime1.split("/")[1];// 获取到时间
		byte[] szLocalTime = app_long_to_ascii(Long.parseLong(localTime, 10), 6);
		send_ST_ISO8583.setSzLocalTime(szLocalTime);

		// 本地交易日期 YYYYMMDD
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd/HHmmss", Locale.getDefault());
		String currentTime2 = df2.format(new Date());
		String localDate = currentTime2.split("/")[0];// 获取到时间
		byte[] szLocalDate = app_long_to_ascii(Long.parseLong(localDate, 10), 8);
		send_ST_ISO8583.setSzLocalDate(szLocalDate);

		// 终端号
		send_ST_ISO8583.setSzTermID(RunParamsManager.terminal_number.getBytes());
		// 商户号
		send_ST_ISO8583.setSzMerchantID(RunParamsManager.merchant_number.getBytes());
		// 63域：窗口号、网点号、IMEI 等终端信息

		send_ST_ISO8583.setsField63(stringsTobyte("0000", "06", "00" + RunParamsManager.window_number,
				"000000000000", "00" + RunParamsManager.dot_number, String.format("%1$-32s", RunParamsManager.m_imei),
				"00000000000000000000"));
		// 48域
		send_ST_ISO8583.setsField48(field48);

		byte[] sendBytes = Iso8385Util.pack8583(send_ST_ISO8583, true);

		if (send_ST_ISO8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + send_ST_ISO8583.getIsSuccessed());
		}
		sendBytes = getField64(sendBytes, send_ST_ISO8583);

		byte[] receive;
		try {
			receive = socketEngine.sendData(sendBytes);
		} catch (IOException e) {
			throw new ComIso8583Exception(null, "NET_ERROR", e.getMessage());
		}

		ST_ISO8583 receiveSt_iso8583 = Iso8385Util.unPack8583(receive);

		if (receiveSt_iso8583.getIsSuccessed() != 0) {
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR",
					mContext.getString(R.string.confirm_error_code) + receiveSt_iso8583.getIsSuccessed());
		}

		String status = bytesToHexString(receiveSt_iso8583.getSzRspCode());
		Log.d(TAG, "补登订单获取充值确认：status：" + status);
		if (!status.equals("3030")) {
			throw new ComIso8583Exception(status, "FIELD_39_ERROR",
					mContext.getString(R.string.check_ticket_error) + status);
		} else {
			return receiveSt_iso8583.getsField48();
		}
	}

	// 将多个字符串依次拼接为字节数组
	private byte[] stringsTobyte(String... args) {
		// Copies into a 100-byte scratch buffer and then trims it to the used length, so the parts
		// must total at most 100 bytes or arraycopy throws IndexOutOfBoundsException. The offset
		// advances by s.length(), which equals the copied byte count only when every character
		// encodes to one byte in the platform charset.
		byte[] temp = new byte[100];
		int offset = 0;
		for (String s : args) {
			System.arraycopy(s.getBytes(), 0, temp, offset, s.getBytes().length);
			offset += s.length();
		}
		// For the parts 0000 and 06 the offset ends at 6 and the result is 6 bytes long.
		byte[] t = new byte[offset];
		System.arraycopy(temp, 0, t, 0, offset);
		return t;
	}

	// 8 字节分组异或后，对其十六进制文本两段做两次 DES 加密，取结果十六进制文本前 8 字节作为 MAC
	private byte[] generate8583Mac(byte[] macData, byte[] workKey) throws Exception {
		int a;
		// The data is zero-padded to a whole number of 8-byte blocks: 21 bytes give a = 3 blocks
		// with 3 padding bytes, and 16 bytes give exactly 2 blocks with none. An empty array gives
		// no blocks, so list.get(0) below throws.
		if (macData.length % 8 == 0) {
			a = macData.length / 8;
		} else {
			a = macData.length / 8 + 1;
		}

		List<byte[]> list = new ArrayList<>();
		byte[] tmpData = new byte[a * 8];
		for (int i = 0; i < a * 8; i++) {
			tmpData[i] = 0x00;
		}

		System.arraycopy(macData, 0, tmpData, 0, macData.length);

		for (int i = 0; i < a; i++) {
			byte[] tmp = new byte[8];
			System.arraycopy(tmpData, i * 8, tmp, 0, 8);
			list.add(tmp);
		}

		// XOR starts from the first block; with a single block the loop does not run and the XOR
		// value is that block itself.
		byte[] xorData = new byte[8];
		System.arraycopy(list.get(0), 0, xorData, 0, 8);

		byte[] nData;
		for (int i = 1; i < list.size(); i++) {
			nData = list.get(i);
			for (int j = 0; j < 8; j++) {
				xorData[j] ^= nData[j];
			}
		}

		// The 8 XOR bytes become 16 hex characters; the first 8 and the last 8 characters are then
		// used as two separate 8-byte blocks.
		byte[] xorData1Asc = DataConver.hexToAsc(xorData).getBytes();

		byte[] xorData1Asc_1_8 = new byte[8];
		byte[] xorData1Asc_9_16 = new byte[8];
		System.arraycopy(xorData1Asc, 0, xorData1Asc_1_8, 0, 8);
		System.arraycopy(xorData1Asc, 8, xorData1Asc_9_16, 0, 8);

		// ECB with no padding needs exactly 8 input bytes, which each half provides. The first
		// ciphertext is XORed with the second half and encrypted again under the same workKey, and
		// any DESHelper failure, such as an unusable key, propagates as Exception.
		byte[] result = DESHelper.desEncrypy(xorData1Asc_1_8, workKey, DESHelper.CipherMode.ECB_NOPADDING, null);
		for (int i = 0; i < 8; i++) result[i] ^= xorData1Asc_9_16[i];

		byte[] result2 = DESHelper.desEncrypy(result, workKey, DESHelper.CipherMode.ECB_NOPADDING, null);

		// The final 8 cipher bytes become 16 hex characters, and only the first 8 of them are
		// returned, so the MAC consists of hex-text bytes rather than raw cipher bytes.
		String retStr = DataConver.hexToAsc(result2);

		byte[] retBytes = retStr.getBytes();
		byte[] mac = new byte[8];
		System.arraycopy(retBytes, 0, mac, 0, 8);
		return mac;
	}

	/**
	 * Signs a packed message: it treats the first 13 bytes as the header and the last 8 as the
	 * field-64 slot, computes the MAC over the bytes in between, stores it on st_iso8583 through
	 * setsField64, and returns the packed bytes with the last 8 replaced by the MAC. A 120-byte
	 * packet gives a MAC input of 99 bytes (offsets 13 to 111) and a 120-byte result, so the
	 * length never changes. Input shorter than 21 bytes gives a negative array size.
	 */
	public byte[] getField64(byte[] sendBytes, ST_ISO8583 st_iso8583) throws ComIso8583Exception {
		byte[] field = new byte[sendBytes.length - 13];
		System.arraycopy(sendBytes, 13, field, 0, sendBytes.length - 13); //根据8583规则，MAC计算不需要合并8583头
		byte[] field64Data = new byte[sendBytes.length - 21]; //计算MAC的8583报文去除MAC
		System.arraycopy(field, 0, field64Data, 0, sendBytes.length - 21);

		try {
			// RunParamsManager.workKey has to hold the key before any signed request; any failure
			// while generating the MAC is turned into ISO8583MSG_ERROR with the cause's message.
			st_iso8583.setsField64(generate8583Mac(field64Data, RunParamsManager.workKey)); //设置MAC
		} catch (Exception e) {
			e.printStackTrace();
			throw new ComIso8583Exception(null, "ISO8583MSG_ERROR", mContext.getString(R.string.message_encapsulation_error) + e.getMessage());
		}
		// Everything except the final 8 bytes, header included, is kept unchanged.
		byte[] field48Str = new byte[sendBytes.length - 8];
		System.arraycopy(sendBytes, 0, field48Str, 0, sendBytes.length - 8);
		// The bytes appended come from st_iso8583.getsField64(), so the value the setter stored is
		// what gets sent; with an 8-byte MAC the result is as long as the input.
		byte[] field4_49 = new byte[field48Str.length + st_iso8583.getsField64().length];
		System.arraycopy(field48Str, 0, field4_49, 0, field48Str.length);
		System.arraycopy(st_iso8583.getsField64(), 0, field4_49, field48Str.length, st_iso8583.getsField64().length);
		return field4_49;
	}
}

/*
 * Sends one request frame over a fresh TCP connection and blocks until a single length-prefixed
 * reply frame is read back. The target address comes from the static ip and port fields of
 * RunParamsManager each time a send runs. Both sendData overloads connect, write the request, read
 * until the reply's two-byte big-endian length header says the frame is complete, return just that
 * frame, and close everything. Any I/O failure reaches the caller as an IOException carrying the
 * localized net_error_get_data_failed string.
 */
package com.alrato.changdu.core.iso8583msg.net;

import android.content.Context;
import android.util.Log;

import com.alrato.changdu.R;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.utils.HexUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketEngine {
    private final String TAG = getClass().getSimpleName();
    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built engine.
     */
    private static volatile SocketEngine instance = null;
    private final Context mContext;

    private SocketEngine(Context context) {
        // Keeps the application context rather than the caller's, so a single instance held for
        // the process lifetime does not pin an Activity; it is used only to look up the error
        // string.
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates the single engine; the context passed on later calls is ignored once the
     * instance exists.
     */
    public static SocketEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (SocketEngine.class) {
                if (instance == null) {
                    instance = new SocketEngine(context);
                }
            }
        }
        return instance;
    }

    /**
     * Caps the reply in the one-argument sendData, so the largest accepted frame is 4096 bytes in
     * total, which is a length header of at most 4094.
     */
    private static final int MSG_DATA_BUFF_LEN = 4096;//缓冲区大小

    /**
     * 发送数据，同步等待并返回应答数据
     *
     * @param data 发送的数据内容
     * @return 返回内容
     */
    public byte[] sendData(byte[] data) throws IOException {
        // Builds a space-separated hex dump of the whole request for the info log before any
        // network work.
        StringBuilder tpduSB = new StringBuilder();
        for (byte b : data) {
            tpduSB.append(String.format("%02x ", b));
        }
        Log.i(TAG, "sendData: " + tpduSB);
        Socket client = null;
        DataOutputStream writer = null;
        DataInputStream reader = null;
        try {
            client = new Socket();

            int port = 0;
            try {
                // A missing or non-numeric port becomes an IOException, which the outer catch then
                // rewraps with the generic message.
                port = Integer.parseInt(RunParamsManager.port);
            } catch (Exception e) {
                Log.e("SocketEngine", "无效端口");
                throw new IOException("无效端口");
            }
            InetSocketAddress serverAddr = new InetSocketAddress(RunParamsManager.ip, port);
            try {
                Log.d("SocketEngine", "连接ip：" + RunParamsManager.ip + ":" + port);
                // Connect waits at most 10 seconds; any connect failure is reported as a timeout
                // whatever its cause.
                client.connect(serverAddr, 10000); // 10s
            } catch (IOException e) {
                Log.e("SocketEngine", e.getMessage());
                throw new IOException("连接服务器超时");
            }
            // Read timeout of 10 seconds per read call: a silent server raises
            // SocketTimeoutException, which the outer catch turns into the generic error.
            client.setSoTimeout(10000); // 10s

            writer = new DataOutputStream(client.getOutputStream());
            reader = new DataInputStream(client.getInputStream());
            // The request bytes go out exactly as given, with no added length prefix, so the
            // caller must already have framed them.
            writer.write(data);
            Log.d("SocketEngine", "等待接收数据");
            //等待接收数据
            byte[] buff = new byte[MSG_DATA_BUFF_LEN];
            int offset = 0, readlen = 0;
            while (true) {
                // Reads at most 2048 bytes per call and never past the buffer end; offset reaching
                // the buffer length ends the loop with an error.
                int readMax = Math.min(2048, buff.length - offset);
                if (readMax <= 0) {
                    Log.e("SocketEngine", "接收缓冲区已满 offset=" + offset);
                    throw new IOException("报文长度超出缓冲区");
                }
                // read may return fewer bytes than asked, so a frame can arrive across several
                // iterations and offset accumulates them.
                readlen = reader.read(buff, offset, readMax);
                //如果读取到的数据长度小于0,数据异常不用处理
                if (readlen < 0) {
                    Log.e("SocketEngine", "读取数据失败 readLen=" + readlen);
                    throw new IOException("服务器断开连接");//读取失败
                }
                //计算偏移量,用于本次读取到半包情况
                offset += readlen;
                if (offset < 2) {//还没有读完8583报文头,需要继续读取
                    continue;
                }
                //获取8583数据头里面的长度信息
                int demoLen = ((buff[0] << 8) & 0xFF00) | (buff[1] & 0x00FF);
                //保存当前8583报文总长度
                int record8583LenSum = demoLen + 2;
                // The header is unsigned, 0 to 65535, so a frame larger than the buffer is
                // rejected as soon as the two header bytes arrive, before more reading.
                if (record8583LenSum > buff.length) {
                    Log.e("SocketEngine", "报文长度超出缓冲区 len=" + record8583LenSum);
                    throw new IOException("报文长度超出缓冲区");
                }
                //如果已读长度小于当前8583报文,未收包完整,需要继续接收
                if (offset < record8583LenSum) {
                    continue;
                }
                //已读一个完整的8583数据报文 需要处理
                Log.d("SocketEngine", "接收数据成功,数据长度为:" + offset);
                // Returns header plus body only; any bytes read past the frame end are discarded,
                // e.g. header 0x01 0x2C gives 300 + 2 = 302 bytes returned even if 310 were read.
                byte[] output = new byte[demoLen + 2];
                System.arraycopy(buff, 0, output, 0, demoLen + 2);
                StringBuilder sb = new StringBuilder();
                for (byte b : output) {
                    sb.append(String.format("%02x", b));
                }
                Log.d("SocketEngine", "接收数据成功 16进制: output " + HexUtil.bytesToHexString(output));
                return output;
            }
        } catch (IOException e) {
            // Every IOException from the try block, including the specific messages thrown above,
            // is replaced here, so callers only ever see the resource string.
            Log.e("SocketEngine", "网络异常，获取数据失败" + e.getMessage());
            throw new IOException(mContext.getString(R.string.net_error_get_data_failed));
        } finally {
            // Runs on success and failure alike; a close failure is only printed and does not
            // change the returned frame or the exception being thrown.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送数据，同步等待并返回应答数据
     *
     * @param data                发送的数据内容
     * @param output_msg_buff_len 接收缓冲区大小
     * @return 返回内容
     */
    public byte[] sendData(byte[] data, int output_msg_buff_len) throws IOException {
        // Same flow as the one-argument overload, except that the receive buffer is sized by the
        // caller and the read timeout is shorter.
        StringBuilder tpduSB = new StringBuilder();
        for (byte b : data) {
            tpduSB.append(String.format("%02x ", b));
        }
        Log.i(TAG, "sendData: " + tpduSB);
        Socket client = null;
        DataOutputStream writer = null;
        DataInputStream reader = null;
        try {
            client = new Socket();
            int port = 0;
            try {
                port = Integer.parseInt(RunParamsManager.port);
            } catch (Exception e) {
                Log.e("SocketEngine", "无效端口");
                throw new IOException("无效端口");
            }
            InetSocketAddress serverAddr = new InetSocketAddress(RunParamsManager.ip, port);
            try {
                Log.d("SocketEngine", "连接ip：" + RunParamsManager.ip + ":" + port);
                client.connect(serverAddr, 10000); // 10s
            } catch (IOException e) {
                Log.e("SocketEngine", e.getMessage());
                throw new IOException("连接服务器超时");
            }
            // Read timeout here is 5 seconds per read call, half of the other overload's.
            client.setSoTimeout(5000); // 5s
            writer = new DataOutputStream(client.getOutputStream());
            reader = new DataInputStream(client.getInputStream());
            writer.write(data);
            Log.d("SocketEngine", "等待接收数据");
            //等待接收数据
            byte[] buff = new byte[output_msg_buff_len];
            int offset = 0, readlen = 0;
            while (true) {
                // Reads at most 512 bytes per call; a buffer of length 0 makes readMax 0 on the
                // first pass and fails at once.
                int readMax = Math.min(512, buff.length - offset);
                if (readMax <= 0) {
                    Log.e("SocketEngine", "接收缓冲区已满 offset=" + offset);
                    throw new IOException("报文长度超出缓冲区");
                }
                readlen = reader.read(buff, offset, readMax);
                //如果读取到的数据长度小于0,数据异常不用处理
                if (readlen < 0) {
                    Log.e("SocketEngine", "读取数据失败 readLen=" + readlen);
                    throw new IOException("服务器断开连接");//读取失败
                }
                //计算偏移量,用于本次读取到半包情况
                offset += readlen;
                if (offset < 2) {//还没有读完8583报文头,需要继续读取
                    continue;
                }
                //获取8583数据头里面的长度信息
                int demoLen = ((buff[0] << 8) & 0xFF00) | (buff[1] & 0x00FF);
                //保存当前8583报文总长度
                int record8583LenSum = demoLen + 2;
                // Here the frame limit is output_msg_buff_len, e.g. a 1024-byte buffer rejects any
                // header above 1022.
                if (record8583LenSum > buff.length) {
                    Log.e("SocketEngine", "报文长度超出缓冲区 len=" + record8583LenSum);
                    throw new IOException("报文长度超出缓冲区");
                }
                //如果已读长度小于当前8583报文,未收包完整,需要继续接收
                if (offset < record8583LenSum) {
                    continue;
                }
                //已读一个完整的8583数据报文 需要处理
                Log.d("SocketEngine", "接收数据成功,数据长度为:" + offset);
                // The result is trimmed to header plus body, so the caller gets a frame sized to
                // the reply rather than to the buffer it requested.
                byte[] output = new byte[demoLen + 2];
                System.arraycopy(buff, 0, output, 0, demoLen + 2);
                StringBuilder sb = new StringBuilder();
                for (byte b : output) {
                    sb.append(String.format("%02x", b));
                }
                Log.d("SocketEngine", "接收数据成功,数据长度为:" + record8583LenSum);
                // Dumps the entire buffer, including unused zero bytes past the frame end, next to
                // the trimmed output dump.
                Log.d("SocketEngine", "接收数据成功 16进制: buffer " + HexUtil.bytesToHexString(buff));
                Log.d("SocketEngine", "接收数据成功 16进制: output " + sb.toString());
                return output;
            }


        } catch (IOException e) {
            Log.e("SocketEngine", "网络异常，获取数据失败" + e.getMessage());
            throw new IOException(mContext.getString(R.string.net_error_get_data_failed));
        } finally {
            // Closes the writer, then the reader, then the socket, skipping whichever was never
            // created because the failure came earlier.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

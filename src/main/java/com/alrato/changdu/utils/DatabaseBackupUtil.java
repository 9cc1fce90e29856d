/*
 * Copies a named app database file byte for byte into a folder on external storage. It checks in
 * order that storage is mounted, the source exists and the target folder exists or can be made,
 * returning false at the first failed check. It then copies through file channels, deletes a
 * partial copy on error and closes both channels whatever the outcome.
 */
package com.alrato.changdu.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseBackupUtil {
    private static final String TAG = "DatabaseBackupUtil";

    /**
     * 将数据库文件复制到SD卡目录
     *
     * @param context       上下文
     * @param databaseName  数据库文件名（需包含扩展名）
     * @param targetDirName SD卡目标目录名
     * @return 是否复制成功
     */
    public static boolean copyDatabaseToSDCard(Context context, String databaseName, String targetDirName) {
        // 检查SD卡是否可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "SD card is not mounted");
            return false;
        }

        // 获取数据库文件路径
        File databaseFile = context.getDatabasePath(databaseName);
        // getDatabasePath resolves the bare name inside the app's private databases directory.
        if (!databaseFile.exists()) {
            Log.e(TAG, "Database file does not exist: " + databaseFile.getAbsolutePath());
            return false;
        }

        // 获取SD卡目标目录
        File sdCardDir = new File(Environment.getExternalStorageDirectory(), targetDirName);
        // Short-circuits: mkdirs is tried only when the folder is absent, and false from it aborts
        // the copy.
        if (!sdCardDir.exists() && !sdCardDir.mkdirs()) {
            Log.e(TAG, "Failed to create target directory: " + sdCardDir.getAbsolutePath());
            return false;
        }

        // 构建目标文件
        File sdCardDatabaseFile = new File(sdCardDir, databaseName);

        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            // 创建文件输入流和输出流
            sourceChannel = new FileInputStream(databaseFile).getChannel();
            // Opening a FileOutputStream truncates any earlier backup of the same name, so each
            // run replaces it.
            destinationChannel = new FileOutputStream(sdCardDatabaseFile).getChannel();

            // 复制文件
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            Log.i(TAG, "Database copied successfully to: " + sdCardDatabaseFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy database", e);
            // 删除可能已经存在的损坏文件
            if (sdCardDatabaseFile.exists()) {
                // An exception midway can leave a truncated file that would otherwise look like a
                // valid backup.
                sdCardDatabaseFile.delete();
            }
            return false;
        } finally {
            // 关闭资源
            try {
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (destinationChannel != null) {
                    destinationChannel.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to close streams", e);
            }
        }
    }


}

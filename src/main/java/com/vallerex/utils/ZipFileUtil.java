/*
 * Packs files and folders into a zip and unpacks a zip into a folder. toZip opens one output
 * stream and passes each listed item to compress, which recurses through folders and names entries
 * by their relative path. unzipFile walks the entries of an archive and writes files under the
 * target folder, then deletes the archive.
 */
package com.vallerex.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {

    public final static byte[] buf = new byte[1024];

    /**
     * A file becomes one entry called name, and a folder is walked recursively. With
     * KeepDirStructure true, a folder "logs" holding a.txt and an empty folder x yields
     * "logs/a.txt" and "logs/x/". With false, every file is stored under its bare name and empty
     * folders vanish, so two files with the same name make putNextEntry throw a ZipException.
     */
    public static void compress(File sourceFile, ZipOutputStream os, String name,
                                 boolean KeepDirStructure) throws IOException {
        if (sourceFile.isFile()) {// 压缩单个文件
            LogUtils.INSTANCE.i("zip", "添加压缩文件-> " + sourceFile.getName());
            os.putNextEntry(new ZipEntry(name));
            FileInputStream fis = new FileInputStream(sourceFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.closeEntry();
            fis.close();
        } else {
            File[] listFiles = sourceFile.listFiles();
            // listFiles returns null for a folder it cannot read, and that case is treated like an
            // empty folder.
            if (listFiles == null || listFiles.length == 0) {// 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (KeepDirStructure) {
                    os.putNextEntry(new ZipEntry(name + "/"));// 空文件夹的处理
                    os.closeEntry();
                }

            } else {// 排除空文件夹
                for (File file : listFiles) {
                    //判断是否需要保留原来的文件结构
                    if (KeepDirStructure) {
                        compress(file, os, name + "/" + file.getName(), true);
                    } else {
                        compress(file, os, file.getName(), false);
                    }
                }
            }
        }
    }

    /**
     * @param fileList 文件夹列表
     * @param zipPath  压缩后文件路径
     * @Description: 方法描述:将文件夹列表压缩为zip文件
     */
    public static boolean toZip(String zipPath, List<File> fileList) {
        boolean flag = true;
        ZipOutputStream os = null;
        try {
            // Any exception, including one from a single file, makes the result false, but the
            // partly written archive stays at zipPath. Closing the stream in finally writes the
            // zip's central directory. An empty list gives a valid empty archive and true.
            os = new ZipOutputStream(new FileOutputStream(zipPath));
            for (File file : fileList) {
                LogUtils.INSTANCE.i("zip", "压缩文件夹-> " + file.getName());
                compress(file, os, file.getName(), true);
            }
        } catch (Exception e) {
            flag = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Synchronized on the class, so only one extraction runs at a time. Returns false on any
     * failure, by which point some entries may already be written.
     */
    public synchronized static boolean unzipFile(String zipPath, final String zipDestPath) {
        String str = "";
        try {
            ZipFile zip = new ZipFile(zipPath);//读取压缩文件（zip文件）
            Enumeration e = zip.entries();//读取压缩文件中的文件
            ZipEntry zipEntry = null;//用来表示压缩文件的实体
            byte[] buf1 = new byte[1024 * 1024];
            while (e.hasMoreElements()) {
                zipEntry = (ZipEntry) e.nextElement();
                str = zipEntry.getName();
                if (zipEntry.isDirectory()) {//文件夹中有文件夹
                    // Directory entries are joined to the target path and trimmed, then created
                    // together with any missing parents.
                    str = zipDestPath + File.separator + str;
                    str = new String(str.trim());
                    File fdir = new File(str);
                    fdir.mkdirs();
                } else {//直接是文件
                    // Parent folders are made here: toZip writes directory entries only for
                    // empty folders.
                    File file = new File(zipDestPath, zipEntry.getName());//建立实体文件
                    // 防止条目名称中的路径跳出目标目录
                    if (!file.getCanonicalPath().startsWith(new File(zipDestPath).getCanonicalPath() + File.separator)) {
                        // With target /data/out, the entry ../x resolves to /data/x and is
                        // rejected. The trailing separator also rejects /data/outside/x, which a
                        // bare prefix test would let through. The exception ends the whole
                        // extraction.
                        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
                    }
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    OutputStream os = new BufferedOutputStream(out);
                    InputStream in = new BufferedInputStream(zip.getInputStream(zipEntry));
                    int c = 0;
                    // Reads at most 1024 bytes per call even though the buffer holds a megabyte.
                    while ((c = in.read(buf1, 0, 1024)) != -1) {
                        os.write(buf1, 0, c);
                    }
                    in.close();
                    os.close();
                }//else
            }//while
            zip.close();
        } catch (Exception ee) {
            LogUtils.INSTANCE.e("", zipPath + "文件解压失败：" + ee.getMessage());
            return false;
        } finally {
            // The archive is deleted whether extraction succeeded or failed.
            File zipFile = new File(zipPath);
            if (zipFile.exists() && zipFile.isFile()) {
                zipFile.delete();
            }
        }
        return true;
    }
}

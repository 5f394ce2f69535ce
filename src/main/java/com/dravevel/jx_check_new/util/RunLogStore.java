/*
 * Stores one run's text as numbered part files under a run directory in root, capping each part at
 * partLimit bytes and all run directories together at totalLimit. The constructor numbers the new
 * run one past the newest existing run, deletes older runs so at most two remain beside it, and
 * measures what is on disk. append cuts text into chunks on UTF-8 character boundaries, opening a
 * new header-led part whenever the current one is full, closed or missing. Before each write it
 * calls makeRoom, which deletes whole older runs first and then older parts of this run.
 */
package com.dravevel.jx_check_new.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

// 以“启动 -> 退出/崩溃”为一个 run，限制保留的 run 数量和日志总容量。
final class RunLogStore implements AutoCloseable {
    static final int MAX_RUNS = 3;
    static final long MAX_PART_BYTES = 8L * 1024L * 1024L;
    static final long MAX_TOTAL_BYTES = 500L * 1024L * 1024L;

    private final File root;
    private final File run;
    /**
     * Written at the start of every part so each file stands alone; its size counts against both
     * limits.
     */
    private final byte[] header;
    private final long partLimit;
    private final long totalLimit;

    private FileOutputStream output;
    private File part;
    private long partBytes;
    private long totalBytes;
    /**
     * Starts at 0, so the first part is logcat_000001.log; the zero padding keeps name order equal
     * to numeric order.
     */
    private int partNumber;

    /**
     * The defaults are 8 MiB per part and 500 MiB in total.
     */
    RunLogStore(File root, String deviceInfo, long startedAt, int pid) throws IOException {
        this(root, deviceInfo, startedAt, pid, MAX_TOTAL_BYTES, MAX_PART_BYTES);
    }

    RunLogStore(File root, String deviceInfo, long startedAt, int pid,
                long totalLimit, long partLimit) throws IOException {
        this.root = root;
        this.totalLimit = totalLimit;
        this.partLimit = partLimit;
        ensureDirectory(root);

        File[] runs = runs();
        // Runs are sorted by name, and the 19-digit zero-padded counter makes that numeric order;
        // split("_")[1] is the counter, so a newest run numbered 7 gives 8 here.
        final long nextRun = runs.length == 0 ? 1L : Long.parseLong(runs[runs.length - 1].getName().split("_")[1]) + 1L;
        String startedAtText = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(startedAt));
        // The name follows run_<19-digit counter>_<yyyyMMdd_HHmmss_SSS>_<pid>, which matches the
        // pattern in runs(), so later listings find this run.
        String runName = String.format(Locale.US, "run_%019d_%s_%d", nextRun, startedAtText, pid);
        run = new File(root, runName);
        header = ("\n==================== APPLICATION RUN BEGIN ====================\n"
                + "Run: " + run.getName() + "\n"
                + deviceInfo + "\n"
                + "Retention: newest " + MAX_RUNS + " runs; total <= " + totalLimit
                + " bytes; oldest runs/parts removed when size limit is reached.\n"
                + "===============================================================\n")
                .getBytes(StandardCharsets.UTF_8);
        // Each part must hold the header plus 4 bytes, the longest UTF-8 character, so append can
        // always place at least one character in a fresh part; the total must fit one full part.
        if (partLimit < header.length + 4 || totalLimit < partLimit) {
            throw new IOException("Invalid log capacity limits");
        }
        // 历史最多保留 2 次，再加上当前 run，最终持久化也不会超过 3 次。
        for (int i = 0; i <= runs.length - MAX_RUNS; i++) {
            deleteRun(runs[i]);
        }
        // Only part files inside matching run directories are counted; other files in root are
        // ignored by the limit.
        totalBytes = sizeOfRuns();
        // No part file exists yet; the first append opens one.
        ensureDirectory(run);
    }

    synchronized void append(String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int offset = 0;
        // 严格按分片剩余容量写入；若恰好落在字符边界，则整块写入，否则回退到安全边界。
        while (offset < data.length) {
            // A new part is opened when there is no stream, when the part file has been removed
            // from disk, or when it is full.
            if (output == null || !part.exists() || partBytes >= partLimit) {
                openPart();
            }
            // The chunk is capped by the space left in the part: with partLimit 100, partBytes 98
            // and 5 bytes pending, chunk is 2.
            int chunk = (int) Math.min(data.length - offset, partLimit - partBytes);
            if (offset + chunk < data.length) {
                // A byte of the form 10xxxxxx continues a character, so the cut moves back until
                // the byte after the chunk starts a new character.
                while (chunk > 0 && (data[offset + chunk] & 0b1100_0000) == 0b1000_0000) {
                    chunk--;
                }
            }
            // This happens only when the first pending character does not fit; a fresh part has at
            // least 4 free bytes, so the loop always makes progress.
            if (chunk == 0) {
                // 剩余空间放不下一个完整字符时换新分片，确保单个文件不超过限制。
                openPart();
                continue;
            }
            long required = chunk;
            // Space is reserved before writing so the total never exceeds the limit; this may
            // delete files or throw, and then nothing of this chunk is written.
            makeRoom(required);
            output.write(data, offset, chunk);
            partBytes += required;
            totalBytes += required;
            offset += chunk;
        }
    }

    synchronized void sync() throws IOException {
        if (output != null) {
            // 通过底层文件描述符强制落盘。
            output.getFD().sync();
        }
    }

    /**
     * Directories are recreated and the total is recounted from disk, so files removed from
     * outside do not skew the accounting; part numbers keep rising even after earlier parts are
     * deleted.
     */
    private void openPart() throws IOException {
        close();
        ensureDirectory(root);
        ensureDirectory(run);
        totalBytes = sizeOfRuns();
        part = new File(run, String.format(Locale.US, "logcat_%06d.log", ++partNumber));
        // 新分片同样需要先扣出空间，不能让启动头部把总容量推到临时超限状态。
        makeRoom(header.length);
        // The stream is opened without append mode, so an existing file with this name is
        // truncated.
        output = new FileOutputStream(part);
        output.write(header);
        partBytes = header.length;
        totalBytes += header.length;
    }

    /**
     * The cached total serves as the fast path; a disk recount happens only when the limit would
     * be crossed.
     */
    private void makeRoom(long needed) throws IOException {
        if (totalBytes + needed <= totalLimit) {
            return;
        }
        // 以磁盘上的实际大小重新统计。
        totalBytes = sizeOfRuns();

        // 先删除完整的旧 run，只有之前的日志都删完仍不够时，才会动当前 run 的旧分片。
        for (File oldRun : runs()) {
            if (totalBytes + needed <= totalLimit) {
                return;
            }
            // The current run is skipped here because its parts are handled oldest first in the
            // next loop.
            if (oldRun.equals(run)) {
                continue;
            }
            // 删除前统计其实际大小，再从总量中扣减。
            long size = size(oldRun);
            deleteRun(oldRun);
            totalBytes -= size;
        }

        // Parts are sorted by name, so the oldest numbered parts are deleted first.
        for (File oldPart : parts(run)) {
            if (totalBytes + needed <= totalLimit) {
                return;
            }
            if (oldPart.equals(part)) {
                continue;
            }
            // 删除前记录分片大小。
            long size = oldPart.length();
            if (!oldPart.delete()) {
                throw new IOException("Cannot delete old log part: " + oldPart);
            }
            totalBytes -= size;
        }
        // 当前分片不会被删除；只剩它时仍超限则报错。
        if (totalBytes + needed > totalLimit) {
            throw new IOException("Cannot enforce log size limit");
        }
    }

    private File[] runs() throws IOException {
        // The pattern mirrors the name built in the constructor; results are oldest first.
        return sorted(root, "run_[0-9]{19}_[0-9]{8}_[0-9]{6}_[0-9]{3}_[0-9]+", true);
    }
    private static File[] parts(File directory) throws IOException {
        return sorted(directory, "logcat_[0-9]+\\.log", false);
    }
    /**
     * listFiles returns null when the directory cannot be read, and this is turned into an
     * IOException.
     */
    private static File[] sorted(File directory, String pattern, boolean directories) throws IOException {
        File[] files = directory.listFiles(file -> file.getName().matches(pattern)
                && (directories ? file.isDirectory() : file.isFile()));
        if (files == null) {
            throw new IOException("Cannot list log directory: " + directory);
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    private long sizeOfRuns() throws IOException {
        long size = 0L;
        for (File oldRun : runs()) {
            size += size(oldRun);
        }
        return size;
    }
    /**
     * Only files matching the part pattern are summed; other entries in the directory are ignored.
     */
    private static long size(File run) throws IOException {
        long size = 0L;
        for (File part : parts(run)) {
            size += part.length();
        }
        return size;
    }
    /**
     * The directory delete fails, and this throws, if anything besides matching parts remains
     * inside it.
     */
    private static void deleteRun(File run) throws IOException {
        for (File part : parts(run)) {
            if (!part.delete()) {
                throw new IOException("Cannot delete log: " + part);
            }
        }
        if (!run.delete()) {
            throw new IOException("Cannot delete log run: " + run);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create log directory: " + directory);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (output != null) {
            try {
                output.close();
            } finally {
                output = null;
            }
        }
    }
}

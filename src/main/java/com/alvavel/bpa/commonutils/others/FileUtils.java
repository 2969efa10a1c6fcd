/*
 * Wraps java.io file operations around a root directory: most public methods take a path relative
 * to baseDir, prepend baseDir plus the separator, and pass the absolute path to private or
 * AP-suffixed helpers that act on it directly. Each operation first asks check(); the base class
 * always answers yes, while the nested SDCardFileUtil answers with the mount state recorded when
 * it was built and roots itself in the app's external files directory. Static getters hand out one
 * shared instance of each kind, choosing the SD one while external storage is mounted. The memory
 * instance has no baseDir until setBaseDir is called, and writeDataFile and readAssetsFile also
 * need setContext first.
 */
package com.alvavel.bpa.commonutils.others;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FileInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 介绍: 文件操作工具类
 */
public class FileUtils {
    /**
     * Set only by setContext, to the "files" folder under the parent of the context's files
     * directory; it stays empty until then.
     */
    public String memoryFilesPath = "";
    /**
     * Root joined in front of every relative path; set by setBaseDir or by the SDCardFileUtil
     * constructor, so it must be assigned before relative-path methods are used on the memory
     * instance.
     */
    protected String baseDir;
    /**
     * Needed by writeDataFile and readAssetsFile; only setContext assigns it.
     */
    protected Context context;
    /**
     * Created lazily by getMemory and then shared by every caller.
     */
    private static FileUtils memoryFileUtil;;
    /**
     * Created by getSDCard the first time storage is seen mounted, and kept afterwards even if
     * storage later goes away.
     */
    private static SDCardFileUtil sdCardFileUtil;

    /**
     * 获取相对路径对应的完整路径
     *
     * @param relativePath
     * @return
     */
    public String getFilePath(String relativePath) {
        // Joins with the platform separator without normalising, so "a/b" under "/root" gives
        // "/root/a/b".
        return baseDir + File.separator + relativePath;
    }

    public static FileUtils getFileUtil() {
        // The SD instance is used while external storage is mounted; it stays cached after the
        // first mount. Otherwise the shared internal-memory instance is used.
        if (ExistSDCard() && getSDCard() != null) {
            return sdCardFileUtil;
        }
        return getMemory();
    }

    /**
     * 判断是否有外挂的SDCard
     *
     * @return
     */
    public static boolean ExistSDCard() {
        // True only when the state string equals MEDIA_MOUNTED; a read-only mount reports a
        // different state and counts as absent.
        boolean exist = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            exist = true;
        } else {
            exist = false;
        }
        return exist;
    }

    public String getMemoryFilesPath() {
        return memoryFilesPath;
    }

    /**
     * 获取SD卡访问权限
     *
     * @return
     */
    public static SDCardFileUtil getSDCard() {
        // The SD instance is only created while storage is mounted; if it is not mounted and no
        // instance exists yet, null is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (sdCardFileUtil == null) {
                sdCardFileUtil = new SDCardFileUtil();
            }
        }
        return sdCardFileUtil;
    }

    /**
     * 获取内存访问权限
     *
     * @return
     */
    public static FileUtils getMemory() {
        // Built on first call with neither baseDir nor context; callers set those afterwards.
        if (memoryFileUtil == null) {
            memoryFileUtil = new FileUtils();
        }
        return memoryFileUtil;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * memoryFilesPath is derived here, so getMemoryFilesPath returns an empty string until this
     * has been called.
     */
    public void setContext(Context context) {
        this.context = context;
        memoryFilesPath = context.getFilesDir().getParent() + File.separator
                + "files";
    }

    /**
     * Lists the direct children of one directory, skips names beginning with a dot, and sorts the
     * rest with FileComparator. When listing fails (missing path, not a directory, or an I/O
     * error), a toast naming the path is shown and null is returned; an empty readable directory
     * yields an empty list.
     */
    public static ArrayList<FileInfo> getFiles(Activity activity, String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            Toast.makeText(activity, String.format(activity.getString(R.string.file_cannotopen), path), Toast.LENGTH_SHORT).show();
            return null;
        }
        ArrayList<FileInfo> lstFile = new ArrayList<FileInfo>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.getName().startsWith(".")) {
                FileInfo fi = new FileInfo();
                fi.Name = file.getName();
                fi.IsDirectory = file.isDirectory();
                fi.Path = file.getPath();
                // length() is also taken for directories, so their Size is not the total of their
                // contents.
                fi.Size = file.length();
                lstFile.add(fi);
            }
        }
        Collections.sort(lstFile, new FileComparator());
        return lstFile;
    }

    /**
     * 获取目录文件大小
     *
     * @param dir
     * @return
     */
    private long getDirSize(File dir) {
        // Sums the lengths of regular files and descends into subdirectories. Null or
        // non-directory input counts as 0, so passing a single file gives 0 rather than its
        // length.
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                dirSize += getDirSize(file); // 递归调用继续统计
            }
        }
        return dirSize;
    }

    /**
     * 获取指定文件大小
     *
     * @param filePath
     * @return
     */
    public long getDirSize(String filePath) {
        // Returns -1 when check() fails, which callers can tell apart from the 0 of an empty or
        // missing directory.
        if (check()) {
            filePath = baseDir + File.separator + filePath;
            File f = new File(filePath);
            long size = getDirSize(f);
            return size;
        } else {
            return -1;
        }
    }

    /**
     * 获取目录下所有文件(递归)
     *
     * @param dir
     * @return
     */
    public long getFileCount(File dir) {
        // Counts regular entries recursively. Each subdirectory is first counted once in
        // files.length and then replaced by its own count, hence the - 1. A folder holding two
        // files and a subfolder with three files gives 3 + 3 - 1 = 5. An empty or unreadable
        // subdirectory adds nothing.
        long count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        count = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                count = count + getFileCount(file) - 1;
            }
        }
        return count;
    }

    /**
     * 获取指定目录下所有文件(递归)
     *
     * @param filePath
     * @return
     */
    public long getFileCount(String filePath) {
        // -1 signals a failed check(); 0 means a missing or empty directory.
        if (check()) {
            filePath = baseDir + File.separator + filePath;
            File f = new File(filePath);
            long size = getFileCount(f);
            return size;
        } else {
            return -1;
        }
    }

    /**
     * 创建目录
     *
     * @param dirPath
     * @return
     */
    public boolean createDir(String dirPath) {
        return createDirAP(baseDir + File.separator + dirPath);
    }

    /**
     * 创建目录
     *
     * @param directoryPath
     * @return
     */
    public boolean createDirAP(String directoryPath) {
        // Returns false for a blank path, a failed check(), or a path that already exists as a
        // file or directory, so false does not by itself mean the directory is missing. mkdirs
        // also creates any missing parents.
        if (!check() || directoryPath == null || directoryPath.trim().length() == 0) {
            return false;
        }
        File destDir = new File(directoryPath);
        if (destDir.exists() || destDir.isDirectory()) {
            return false;
        }
        // 创建目录
        return destDir.mkdirs();
    }

    /**
     * 删除目录
     *
     * @param dirPath
     * @return
     */
    public boolean deleteDir(String dirPath) {
        // Empties the directory through deleteAllFiles before deleting it, because File.delete
        // removes only empty directories. The result is true once the path is no longer a
        // directory; a path that is a file, or is missing, returns false.
        if (check()) {
            String filePath = baseDir + File.separator + dirPath;
            if (!isDirExist(dirPath)) {
                return false;
            }
            File file = new File(filePath);
            if (file.isDirectory()) {
                deleteAllFiles(dirPath);
                file.delete();
            }
            return !file.isDirectory();
        } else {
            return false;
        }
    }

    /**
     * 判断是否存在文件或目录
     *
     * @param dirPath
     * @return
     */
    public boolean isDirExist(String dirPath) {
        return isDirExistAP(baseDir + File.separator + dirPath);
    }

    /**
     * 判断是否存在文件或目录
     *
     * @param dirPath
     * @return
     */
    private boolean isDirExistAP(String dirPath) {
        // Only an existing directory passes; an existing regular file returns false.
        if (!check() || dirPath == null || dirPath.trim().length() == 0) {
            return false;
        }
        File destfile = new File(dirPath);
        if (!destfile.exists()) {
            return false;
        }
        if (!destfile.isDirectory()) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否存在文件
     *
     * @param fileName
     * @return
     */
    public boolean isFileExists(String fileName) {
        return isFileExistsAP(baseDir + File.separator + fileName);
    }

    /**
     * 判断是否存在文件
     *
     * @param fileName
     * @return
     */
    private boolean isFileExistsAP(String fileName) {
        // Only an existing regular file passes; directories return false.
        if (check()) {
            File f = new File(fileName);
            if (f.isFile() && f.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件大小
     *
     * @param filePath
     * @return
     */
    public long getFileSize(String filePath) {
        // Returns the byte length of the file, 0 when the path does not exist, and -1 when check()
        // fails.
        if (check()) {
            filePath = baseDir + File.separator + filePath;
            File f = new File(filePath);
            if (f.exists()) {
                return f.length();
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * 格式化文件大小
     *
     * @param value
     * @return
     */
    public String formatFileSize(long value) {
        // Picks the smallest unit for which the value stays under 1024, dividing by powers of 1024
        // and keeping two decimals. For example, 1536 gives 1.50KB, 3,221,225,472 gives 3.00G, and
        // 512 stays in bytes as 512.00B.
        String str = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if (value < 1024L) {
            str = df.format(Double.valueOf(value)) + "B";
        } else if (value < 1024L * 1024L) {
            str = df.format(value / 1024d) + "KB";
        } else if (value < 1024L * 1024L * 1024L) {
            str = df.format(value / (1024d * 1024d)) + "MB";
        } else {
            str = df.format(value / (1024d * 1024d * 1024d)) + "G";
        }
        return str;
    }

    /**
     * 根据完整路径创建文件
     *
     * @param path
     * @return
     * @throws IOException
     */
    public File createFile(String path) throws IOException {
        // Splits at the last separator into a relative directory and a file name. The path must
        // contain a separator; otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
        int slashIndex = path.lastIndexOf(File.separator);
        String parent = path.substring(0, slashIndex);
        String fileName = path.substring(slashIndex + 1);
        return createFile(parent, fileName);
    }

    /**
     * 创建文件
     *
     * @param dirPath  文件目录
     * @param fileName 文件名称
     * @return
     * @throws IOException
     */
    public File createFile(String dirPath, String fileName) throws IOException {
        // Creates the relative directory if needed, then the file. An already existing file is
        // returned unchanged rather than truncated. Returns null when check() fails.
        if (check()) {
            if (!isDirExist(dirPath)) {
                createDir(dirPath);
            }
            return createFileAP(baseDir + File.separator + dirPath
                    + File.separator + fileName);
        } else {
            return null;
        }
    }

    public File createFileAP(String absPath) throws IOException {
        // Same split as createFile(String), but the parts stay absolute; the path must contain a
        // separator.
        int slashIndex = absPath.lastIndexOf(File.separator);
        String dir = absPath.substring(0, slashIndex);
        String fileName = absPath.substring(slashIndex + 1);
        return createFileAP(dir, fileName);
    }

    /**
     * 创建文件
     *
     * @param absDirPath 文件目录
     * @param fileName   文件名称
     * @return
     * @throws IOException
     */
    private File createFileAP(String absDirPath, String fileName)
            throws IOException {
        if (check()) {
            // The result of createDirAP is ignored; if the directory cannot be made, createNewFile
            // below throws an IOException.
            if (!isDirExistAP(absDirPath)) {
                createDirAP(absDirPath);
            }
            String absPath = absDirPath + File.separator + fileName;
            // Returning early keeps the existing content untouched.
            if (isFileExistsAP(absPath)) {
                return new File(absPath);
            }
            File file = new File(absPath);
            file.createNewFile();
            return file;
        } else {
            return null;
        }
    }

    /**
     * 根据完整路径读取文件
     *
     * @param absPath
     * @return
     * @throws IOException
     */
    public String readFile(String absPath) throws IOException {
        // A missing file and a failed check() both give an empty string, the same result as an
        // empty file.
        if (check()) {
            absPath = baseDir + File.separator + absPath;
            File file = new File(absPath);
            return readFile(file);
        } else {
            return "";
        }
    }

    /**
     * 根据传入的文件读取文件
     *
     * @param file
     * @return
     * @throws IOException
     */
    public String readFile(File file) throws IOException {
        // Reads line by line and appends "\n" after every line, so the result ends with a newline
        // and "\r\n" endings become "\n".
        String absPath = file.getAbsolutePath();
        if (isFileExistsAP(absPath)) {
            BufferedReader buff = null;
            String line = new String();
            StringBuffer sb = new StringBuffer();
            buff = new BufferedReader(new FileReader(file));
            while ((line = buff.readLine()) != null) {
                sb.append(line + "\n");
            }
            buff.close();
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * 写文件
     *
     * @param absPath
     * @param fileText
     * @throws IOException
     */
    public void writeFile(String absPath, String fileText) throws IOException {
        File file = null;
        // Replaces the file's whole content, because FileWriter opens without append. Nothing
        // happens when check() fails.
        if (check()) {
            absPath = baseDir + File.separator + absPath;
            if (isFileExistsAP(absPath)) {
                file = new File(absPath);
            } else {
                file = createFileAP(absPath);
            }
            BufferedWriter buff = new BufferedWriter(new FileWriter(file));
            buff.write(fileText);
            buff.close();
        }
    }

    /**
     * 写文件
     *
     * @param fileData
     * @param fileDir
     * @param fileName
     * @return
     * @throws IOException
     */
    public boolean writeFile(byte[] fileData, String fileDir, String fileName)
            throws IOException {
        File file = null;
        // Creates the relative directory if missing, then creates or overwrites fileDir/fileName
        // with the bytes. Returns true on success and false only when check() fails; write errors
        // surface as IOException.
        if (check()) {
            fileDir = baseDir + File.separator + fileDir;
            if (!isDirExistAP(fileDir)) {
                createDirAP(fileDir);
            }
            String filePath = fileDir + File.separator + fileName;
            file = new File(filePath);
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            out.write(fileData);
            out.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 向文件中追加文件
     *
     * @param absPath
     * @param fileText
     * @throws IOException
     */
    public void writeAppendToFile(String absPath, String fileText)
            throws IOException {
        if (check()) {
            absPath = baseDir + File.separator + absPath;
            if (!isFileExistsAP(absPath)) {
                createFileAP(absPath);
            }
            // Seeks to the current end, so the bytes are appended rather than overwriting; the
            // text is encoded as UTF-8.
            RandomAccessFile file = new RandomAccessFile(absPath, "rw");
            long pointer = file.length();
            file.seek(pointer);
            // A newline goes before each entry except the first, so entries end up one per line
            // with no trailing newline.
            if (pointer != 0) {
                fileText = "\n" + fileText;
            }
            file.write(fileText.getBytes("UTF-8"));
            file.close();
        }
    }

    /**
     * 删除指定的文件
     *
     * @param filePath
     * @return
     */
    public boolean deleteFile(String filePath) {
        boolean flag = false;
        if (check()) {
            String fileName = baseDir + File.separator + filePath;
            File file = new File(fileName);
            // Only regular files are removed; a directory or a missing path gives false.
            if (file.exists() && file.isFile()) {// 删除单个文件
                flag = file.delete();
            }
            return flag;
        }
        return flag;
    }

    /**
     * 删除指定目录下的所有文件
     *
     * @param filePath
     */
    public void deleteAllFiles(String filePath) {
        // Removes everything inside the directory depth-first: files are deleted directly, and
        // each subdirectory is deleted after it has been emptied. The directory itself is left in
        // place (deleteDir removes it), and failed deletes are not reported.
        if (check()) {
            String fileName = baseDir + File.separator + filePath;
            File file = new File(fileName);
            File[] filelists = file.listFiles();
            if (filelists == null) {
                return;
            }
            int len = filelists.length;
            if (len <= 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                if (filelists[i].isFile()) {
                    filelists[i].delete();
                } else if (filelists[i].isDirectory()) {
                    // Recurses with the relative path, since this method prepends baseDir again.
                    deleteAllFiles(filePath + File.separator
                            + filelists[i].getName());
                    filelists[i].delete();
                }
            }
        }
    }

    /**
     * 将文件复制到指定的地方(但不包括目录)
     *
     * @param srcFile（例如：user/d.txt）
     * @param desFile（例如：temp/e.txt）
     * @throws IOException
     */
    public synchronized boolean copyFile(String srcFile, String desFile) throws IOException {
        // Copies bytes from one relative path to another and overwrites the destination. The
        // destination's directory must already exist, or FileOutputStream throws
        // FileNotFoundException; copyAllDir creates it first for this reason. synchronized
        // serialises copies made through the same instance.
        if (check()) {
            // 都是用baseDir进行初始化File。
            srcFile = baseDir + File.separator + srcFile;
            desFile = baseDir + File.separator + desFile;
            // 源文件
            File soureFile = new File(srcFile);
            // 目标文件
            File copyFile = new File(desFile);
            FileInputStream input = new FileInputStream(soureFile);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(copyFile);
                // 缓冲数组
                byte[] b = new byte[65535];
                int hasRead;
                while ((hasRead = input.read(b)) != -1) {
                    output.write(b, 0, hasRead);
                }
            } finally {
                // The nested finally closes the output even if closing the input throws.
                try {
                    input.close();
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pumps the stream in 1 KB chunks until read returns 0 or -1, then closes both streams. Close
     * failures are printed instead of thrown, while copy errors still propagate.
     */
    public void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将整个目录的内容全部复制到一个新的目录下
     *
     * @param source（例如:src/a.txt）
     * @param target（例如:dest/d.txt）
     * @throws IOException
     */
    public void copyAllDir(String source, String target) throws IOException {
        if (check()) {
            // Recreates the source tree under target: directories recurse and regular files go
            // through copyFile. A missing or unreadable source creates nothing. If target already
            // exists, createDir returns false and the copy still goes into it, overwriting
            // same-named files.
            String sourceDir = baseDir + File.separator + source;
            File[] file = null;
            File path = new File(sourceDir);// 获取源文件夹当前下的文件或目录
            if ((file = path.listFiles()) != null) {
                createDir(target);
                for (int i = 0; i < file.length; i++) {
                    // 相对路径，copyAllDir 与 copyFile 会再拼接 baseDir
                    String targetPath = target + File.separator + file[i].getName();
                    String sourcePath = source + File.separator + file[i].getName();
                    if (file[i].isDirectory()) {
                        copyAllDir(sourcePath, targetPath);
                    } else if (file[i].isFile()) {
                        copyFile(sourcePath, targetPath);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * 将输入流写入文件，并通过handler通知下载进度
     *
     * @param urlPath
     * @param inputData
     * @param fileSize
     * @param handler
     * @return
     */
    public File write2SDCARDFromInputSteam(String urlPath, InputStream inputData, long fileSize, Handler handler) {
        // urlPath is used as given and is not joined with baseDir. A fileSize of 0 or less closes
        // the stream and returns null without writing. On an IOException the trace is printed, no
        // finish message is sent, and the file, possibly partly written, is still returned.
        File file = null;
        OutputStream output = null;
        if (fileSize <= 0) {
            if (inputData != null) {
                try {
                    inputData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return file;
        }
        int current = 0;
        try {
            file = new File(urlPath);
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            // len is the number of bytes in one percent; fileSize 1,000,000 gives len 10,000.
            // Sizes under 100 would give 0, so len is raised to 1 to avoid dividing by zero below.
            int len = (int) (fileSize / 100);
            if (len == 0) {
                len = 1;
            }
            int progress = 0;
            int lastStep = 0;
            while ((current = inputData.read(buffer)) != -1) {
                output.write(buffer, 0, current);
                progress += current;
                // 每增加约1%才发送一次进度
                int step = progress / len;
                // With len 10,000, step is still 0 after 4,096 bytes, so no message is sent; after
                // 12,288 bytes step becomes 1 and one update goes out.
                if (step != lastStep) {
                    Message message = Message.obtain();
                    message.what = 0;
                    // Percentage comes from the float ratio, so 12,288 of 1,000,000 yields 1.
                    message.arg1 = (int) ((progress + 0.0f) / fileSize * 100);
                    handler.sendMessage(message);
                    lastStep = step;
                }
            }
            // 发送广播，下载结束
            Message finishMessage = Message.obtain();
            // what 5 with arg1 100 and a text payload marks completion; progress updates use what
            // 0.
            finishMessage.what = 5;
            finishMessage.arg1 = 100;
            finishMessage.obj = new String("下载完成");
            handler.sendMessage(finishMessage);

            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputData != null) {
                try {
                    inputData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 写入SDCard文件
     *
     * @param fileName
     * @param fileData
     * @return
     */
    public void writeSDCardFile(String fileName, byte[] fileData) throws IOException {
        String fileDir = "139cloudoa/download/";
        // Until storage has been seen mounted once, getSDCard() returns null and an IOException is
        // thrown. The write itself uses this instance's baseDir, and fileDir ends with "/" so
        // fileName is appended directly.
        SDCardFileUtil sdCard = getSDCard();
        if (sdCard == null) {
            throw new IOException("External storage is not available");
        }
        sdCard.createFile(fileDir, fileName);
        String filePath = baseDir + File.separator + fileDir + fileName;
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            // Overwrites the file. A write failure is logged and rethrown, and the stream is
            // closed either way.
            out = new FileOutputStream(file);
            out.write(fileData);
        } catch (IOException e) {
            MyLogger.getLogger(FileUtils.class.getName()).e(e);
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 写入data目录下文件
     *
     * @param fileName
     * @param fileData
     * @return
     */
    public void writeDataFile(String fileName, byte[] fileData) {
        // Reinterprets the name's ISO-8859-1 bytes as UTF-8, then opens it in the app's private
        // files directory in append mode, so repeated calls add to the end. Requires setContext;
        // IO errors are logged and swallowed.
        try {
            byte[] bytes = fileName.getBytes("iso8859-1");
            String FileName = new String(bytes, "utf-8");
            FileOutputStream out = null;
            out = context.openFileOutput(FileName, Context.MODE_APPEND);
            out.write(fileData);
            out.close();
        } catch (IOException e) {
            MyLogger.getLogger(FileUtils.class.getName()).e(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and keeps everything in memory; the stream is
     * left open for the caller to close.
     */
    public static byte[] InputStreamTOByte(InputStream in) throws IOException {

        int BUFFER_SIZE = 4096;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1)
            outStream.write(data, 0, count);

        return outStream.toByteArray();
    }

    /**
     * 读取assets目录下文件
     *
     * @param fileName
     * @return
     */
    public InputStream readAssetsFile(String fileName) {
        // Returns an open asset stream that the caller must close, or null when opening fails;
        // requires setContext.
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(fileName);
        } catch (IOException e) {
            MyLogger.getLogger(FileUtils.class.getName()).e(e);
            e.printStackTrace();
        }
        return in;
    }

    /**
     * 创建数据根目录
     */
    public static void makeRootDirectory(String filePath) {
        // Creates the directory and any missing parents if it is absent; a false result from
        // mkdirs and any exception are both ignored.
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 判断当前存储是否可用
     *
     * @return
     */
    public boolean check() {
        // The internal-memory variant treats storage as always usable; SDCardFileUtil overrides
        // this.
        return true;
    }

    /**
     * SD卡文件管理相关功能
     *
     */
    public static class SDCardFileUtil extends FileUtils {
        /**
         * Mount state captured once in the constructor; later mounts or removals are not seen by
         * check() or the disk-space methods.
         */
        private boolean sdState;

        public SDCardFileUtil() {
            // Roots the instance in the app-specific external files directory obtained through
            // ContextHolder, so ContextHolder must hold a context before the first getSDCard call.
            baseDir = ContextHolder.getContext().getExternalFilesDir(null).getPath();
            sdState = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        }

        /**
         * 获取当前SD卡状态
         *
         * @return
         */
        public boolean getSDCardState() {
            return sdState;
        }

        /**
         * 获取SD卡路径
         *
         * @return
         */
        public String getSDCardPath() {
            return baseDir;
        }

        /**
         * 获取SD卡的完整空间大小，返回字节数
         *
         * @return
         */
        public long getTotalDiskSpace() {
            // Multiplies block count by block size as longs; 1,000,000 blocks of 4,096 bytes give
            // 4,096,000,000. Returns -1 when storage was not mounted at construction.
            if (sdState) {
                StatFs stat = new StatFs(baseDir);
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                return totalBlocks * blockSize;
            }
            return -1;
        }

        /**
         * 获取SD卡的空闲空间大小
         *
         * @return
         */
        public long getFreeDiskSpace() {
            // Counts only the blocks available to the app; returns -1 when storage was not mounted
            // at construction.
            if (sdState) {
                StatFs stat = new StatFs(baseDir);
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            }
            return -1;
        }

        /**
         * 判断读写权限
         *
         * @return
         */
        @Override
        public boolean check() {
            if (sdState) {
                return true;
            }
            return false;
        }
    }
}

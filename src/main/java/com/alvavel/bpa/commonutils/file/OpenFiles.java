package com.alvavel.bpa.commonutils.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alvavel.oaclient.R;

import java.io.File;

/**
 * 打开文件: view intents by file type, and the icon for a file name. File types are told by the
 * suffix lists in the array resources (imageSuffix, webSuffix, ...).
 */
public class OpenFiles {

    private static Intent viewIntent(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        return intent;
    }

    public static Intent getHtmlFileIntent(File file) {
        return viewIntent(file, "text/html");
    }

    public static Intent getImageFileIntent(File file) {
        return viewIntent(file, "image/*");
    }

    public static Intent getPdfFileIntent(File file) {
        return viewIntent(file, "application/pdf");
    }

    public static Intent getTextFileIntent(File file) {
        return viewIntent(file, "text/plain");
    }

    public static Intent getAudioFileIntent(File file) {
        Intent intent = viewIntent(file, "audio/*");
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        return intent;
    }

    public static Intent getVideoFileIntent(File file) {
        Intent intent = viewIntent(file, "video/*");
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        return intent;
    }

    public static Intent getWordFileIntent(File file) {
        return viewIntent(file, "application/msword");
    }

    public static Intent getExcelFileIntent(File file) {
        return viewIntent(file, "application/vnd.ms-excel");
    }

    public static Intent getPPTFileIntent(File file) {
        return viewIntent(file, "application/vnd.ms-powerpoint");
    }

    public static Intent getZipFileIntent(File file) {
        return viewIntent(file, "application/zip");
    }

    public static Intent getApkFileIntent(File file) {
        return viewIntent(file, "application/vnd.android.package-archive");
    }

    /**
     * 按后缀打开文件; a type nothing can open gives a toast.
     */
    public static void openFileByActiviy(Activity activity, File file) {
        Intent intent = getIntentByName(activity, file);
        try {
            if (intent != null) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, "无法打开，请安装相应的软件！", Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "无法打开，请安装相应的软件！", Toast.LENGTH_LONG).show();
        }
    }

    private static Intent getIntentByName(Context context, File file) {
        String name = file.getName();
        if (matches(context, name, R.array.imageSuffix)) {
            return getImageFileIntent(file);
        } else if (matches(context, name, R.array.webSuffix)) {
            return getHtmlFileIntent(file);
        } else if (matches(context, name, R.array.packSuffix)) {
            return getZipFileIntent(file);
        } else if (matches(context, name, R.array.audioSuffix)) {
            return getAudioFileIntent(file);
        } else if (matches(context, name, R.array.videoSuffix)) {
            return getVideoFileIntent(file);
        } else if (matches(context, name, R.array.textSuffix)) {
            return getTextFileIntent(file);
        } else if (matches(context, name, R.array.pdfSuffix)) {
            return getPdfFileIntent(file);
        } else if (matches(context, name, R.array.wordSuffix)) {
            return getWordFileIntent(file);
        } else if (matches(context, name, R.array.excelSuffix)) {
            return getExcelFileIntent(file);
        } else if (matches(context, name, R.array.pptSuffix)) {
            return getPPTFileIntent(file);
        } else if (matches(context, name, R.array.apkSuffix)) {
            return getApkFileIntent(file);
        }
        return null;
    }

    /**
     * 文件图标: the drawable for the file's type.
     */
    public static int getImageIdByType(Context context, String fileName) {
        if (matches(context, fileName, R.array.imageSuffix)) {
            return R.drawable.ico_sprite35_images;
        } else if (matches(context, fileName, R.array.webSuffix)) {
            return R.drawable.ico_sprite35_html;
        } else if (matches(context, fileName, R.array.packSuffix)) {
            return R.drawable.ico_sprite35_zip;
        } else if (matches(context, fileName, R.array.audioSuffix)) {
            return R.drawable.ico_sprite35_music;
        } else if (matches(context, fileName, R.array.videoSuffix)) {
            return R.drawable.ico_sprite35_vio;
        } else if (matches(context, fileName, R.array.textSuffix)) {
            return R.drawable.ico_sprite35_txt;
        } else if (matches(context, fileName, R.array.pdfSuffix)) {
            return R.drawable.ico_sprite35_pdf;
        } else if (matches(context, fileName, R.array.wordSuffix)) {
            return R.drawable.ico_sprite35_doc;
        } else if (matches(context, fileName, R.array.excelSuffix)) {
            return R.drawable.ico_sprite35_exl;
        } else if (matches(context, fileName, R.array.pptSuffix)) {
            return R.drawable.ico_sprite35_ppt;
        } else if (matches(context, fileName, R.array.apkSuffix)) {
            return R.drawable.ico_sprite35_apk;
        }
        return R.drawable.ico_sprite35_other;
    }

    /**
     * 后缀匹配: the text after the last dot, lower-cased, against the entries of the array.
     */
    private static boolean matches(Context context, String fileName, int arrayId) {
        if (fileName == null) {
            return false;
        }
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        for (String ending : context.getResources().getStringArray(arrayId)) {
            if (suffix.endsWith(ending.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}

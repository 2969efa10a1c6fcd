/*
 * Opens an already downloaded attachment in an external app chosen by the ending of its file name.
 * showAttach builds the local path from the attachment's id and name under the download folder,
 * and does anything only when that path is an existing file. The name's tail is checked against
 * eleven suffix arrays from resources in a fixed order, and the first match picks an OpenFiles
 * intent builder that the context then starts. When nothing matches, or starting the activity
 * throws, a short toast tells the user the file cannot be opened.
 */
package com.alvavel.oaclient.action;

import android.content.Context;
import android.content.Intent;

import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.io.File;

/**
 * 【浏览附件】
 */
public class AttachAction {
    /**
     * Used for the suffix resources, for starting the viewer activity and for toasts; it is held
     * for the object's whole lifetime.
     */
    private Context contex;

    public AttachAction(Context contex) {
        this.contex = contex;
    }

    public void showAttach(Attachment attachment) {
        FileUtils fileUtil = FileUtils.getFileUtil();
        // The id prefix keeps two attachments with the same name apart, e.g. id 42 with name a.pdf
        // gives 139cloudoa/download/42_a.pdf.
        String filename = "139cloudoa/download/" + attachment.getId() + "_" + attachment.getName();
        File file = new File(fileUtil.getFilePath(filename));
        // If the file is absent or is a directory, the method returns quietly without a toast.
        if (file.isFile()) {
            Intent intent = null;
            String name = attachment.getName();//文件名
            // Keeps the text from one character before the last dot, e.g. report.pdf gives t.pdf;
            // with no dot, lastIndexOf gives -1, Math.max clamps -2 to 0 and the whole name is
            // kept.
            String type = name.substring(Math.max(0, name.lastIndexOf(".") - 1), name.length());//文件后缀
            // The chain stops at the first array that passes, so a suffix listed in two arrays
            // opens with the earlier builder.
            if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.imageSuffix))) {
                intent = OpenFiles.getImageFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.webSuffix))) {
                intent = OpenFiles.getHtmlFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.packSuffix))) {
                intent = OpenFiles.getZipFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.audioSuffix))) {
                intent = OpenFiles.getAudioFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.videoSuffix))) {
                intent = OpenFiles.getVideoFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.textSuffix))) {
                intent = OpenFiles.getTextFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.pdfSuffix))) {
                intent = OpenFiles.getPdfFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.wordSuffix))) {
                intent = OpenFiles.getWordFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.excelSuffix))) {
                intent = OpenFiles.getExcelFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.pptSuffix))) {
                intent = OpenFiles.getPPTFileIntent(file);
            } else if (FileOpenActivity.checkEndsWithInStringArray(type, contex.getResources().getStringArray(R.array.apkSuffix))) {
                intent = OpenFiles.getApkFileIntent(file);
            }
            //附件不能打开，请下载相应的软件
            try {
                // intent is still null here when none of the suffix arrays matched.
                if (intent != null) {
                    contex.startActivity(intent);
                } else {
                    ToastUtil.showShortMessage(contex, contex.getResources().getString(R.string.unopen_install_soft));
                }
            } catch (Exception e) {
                // Any exception from startActivity, such as no installed app handling the intent,
                // gets the same toast as the no-match case.
                ToastUtil.showShortMessage(contex, contex.getResources().getString(R.string.unopen_install_soft));
            }
        }
    }

}

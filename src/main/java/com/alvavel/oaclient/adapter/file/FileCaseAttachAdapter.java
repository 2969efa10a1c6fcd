/*
 * Lists a case's attached files, each row with a download button and an open button, and opens a
 * file in FileOpenActivity either straight from local storage or once its download finishes. Each
 * row's buttons get ids offset from the row position, and the click listeners subtract that offset
 * to find the list entry. Files are saved and looked up under the path from
 * FileUtil.createNewFile() joined with the last path segment of the attachment name. The open
 * button shows only for rows whose file already exists there. getView indexes the list directly,
 * so setData must supply it before rows are drawn.
 */
package com.alvavel.oaclient.adapter.file;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpFileDownTool;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.bean.Files;

import java.io.File;
import java.util.List;

public class FileCaseAttachAdapter extends BaseAdapter {

    private Context mContext;
    private List<Files> attachFiles;
    /**
     * Name of the file the most recently finished download saved; myHandler reads it to build the
     * path it opens.
     */
    private String downName;
    private Handler myHandler;
    /**
     * Base added to the row position to form each download button's id; for example, row 3 gets
     * 1003.
     */
    private int id = 1000;

    /**
     * Base for open button ids; for example, row 3 gets 10003. It is kept apart from the download
     * range so each click listener can subtract its own base.
     */
    int openItemBase = 10000;

    public FileCaseAttachAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        // Receives the download outcome; on success it opens the storage directory plus downName,
        // which is set to the name of the download that finished.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == Constant.DOWNLOAD_FILE_SUCESS) {
                    Toast.makeText(mContext, "文件下载成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(mContext,
                            FileOpenActivity.class);
                    intent.putExtra("fileName",
                            FileUtil.createNewFile()+downName);
                    mContext.startActivity(intent);
                } else if (msg.what == Constant.DOWNLOAD_FILE_ERROR) {
                    Toast.makeText(mContext, "文件下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Only replaces the list reference; call notifyDataSetChanged afterwards so an attached list
     * view redraws.
     */
    public void setData(List<Files> attachFiles) {
        this.attachFiles = attachFiles;
    }

    @Override
    public int getCount() {
        return attachFiles == null ? 0 : attachFiles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a boxed 0 instead of an item when no list has been set.
        return attachFiles == null ? 0 : attachFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.activity_filecase_detail_item, null);
            // The buttons lose their layout ids below, so the row keeps them for a later bind.
            convertView.setTag(new ImageButton[]{(ImageButton) convertView.findViewById(R.id.download),
                    (ImageButton) convertView.findViewById(R.id.open)});
        }
        TextView name_ = (TextView) convertView.findViewById(R.id.name);
        TextView size_ = (TextView) convertView.findViewById(R.id.size);
        ImageButton download = ((ImageButton[]) convertView.getTag())[0];
        ImageButton open = ((ImageButton[]) convertView.getTag())[1];

        // Ids are reassigned on every bind because a recycled row may now show a different
        // position.
        download.setId(id + position);
        open.setId(openItemBase + position);

        name_.setText(attachFiles.get(position).getName());

        String size = attachFiles.get(position).getSize();
        // A missing or empty size hides the download button. Otherwise the size string is parsed
        // as a decimal byte count and formatted by FileUtil.getFileSize.
        if (size != null && !"".equals(size)) {
            size_.setText(FileUtil.getFileSize(Long.parseLong(size)));
            download.setVisibility(View.VISIBLE);
        }else{
            size_.setText("");
            download.setVisibility(View.GONE);
        }

        Log.i("filename", FileUtil.createNewFile() + name_.getText());

        // The local copy is looked up under localName, the same name a download saves under, so a
        // completed download makes the open button visible on the next bind.
        File file = new File(FileUtil.createNewFile() + localName(attachFiles.get(position).getName()));
        if (!file.exists()) {
            // INVISIBLE still reserves the button's space in the row, unlike the GONE used for the
            // download button.
            open.setVisibility(View.INVISIBLE);
        } else {
            open.setVisibility(View.VISIBLE);
        }

        Log.i("file is exist", file.exists() + "");
        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recovers the row position from the clicked button's id; for example, id 1003
                // minus 1000 gives row 3.
                final int temID = v.getId() - id;

                Toast.makeText(
                        mContext,
                        "正在下载此文件，文件下载存放的地址是" + "/sdcard/" + FileUtil.getDataDir(),
                        Toast.LENGTH_LONG).show();
                final String name = localName(attachFiles.get(temID).getName());
                downName = name;
                // Each download gets its own handler, which re-sets downName to its own file name
                // before delegating. When downloads overlap, myHandler therefore opens the file
                // that belongs to the message it receives, not the one clicked last.
                Handler resultHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        downName = name;
                        myHandler.handleMessage(msg);
                    }
                };
                ProgressDialog pDialog = new ProgressDialog(mContext);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMessage("正在下载");
                pDialog.show();
                // The session key is joined with '&', so it forms a separate query parameter only
                // when the attachment url already carries a '?' part.
                String url_ = MethodUtil.readWebUrl(mContext)+"/"+attachFiles.get(temID).getUrl()+"&skey="+ MethodUtil.readSkey(mContext);
                // Saves into the storage directory under name; myHandler receives
                // DOWNLOAD_FILE_SUCESS or DOWNLOAD_FILE_ERROR with downName set to it.
                new HttpFileDownTool(url_, FileUtil.createNewFile(), name, resultHandler, pDialog)
                        .start();
            }
        });
        open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the same offset scheme as the download button: id 10003 minus 10000 gives
                // row 3.
                final int temID = v.getId() - openItemBase;
                Intent intent = new Intent(mContext,
                        FileOpenActivity.class);
                intent.putExtra("fileName",
                        FileUtil.createNewFile()+localName(attachFiles.get(temID).getName()));
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Keeps only the last path segment, so "docs/a.pdf" becomes "a.pdf" and files stay directly
     * inside the storage directory. A null name passes through as null.
     */
    private static String localName(String name) {
        return name == null ? null : new File(name).getName();
    }
}

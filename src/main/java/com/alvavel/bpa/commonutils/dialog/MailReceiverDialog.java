/*
 * Lists the given mail users inside an AlertDialog and, when either button is pressed, writes
 * their real names into the supplied EditText. The constructor builds and shows the dialog
 * straight away. The adapter and the overridden dismiss both read the same List object the caller
 * passed in, so the text reflects that list's contents at the moment a button is pressed.
 */
package com.alvavel.bpa.commonutils.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.flow.MailReceiverAdapter;
import com.alvavel.oaclient.bean.MailUser;

import java.util.List;

public class MailReceiverDialog extends Dialog {

    private Context mContext;
    private List<MailUser> receiverlist;
    private ListView lv_mailreceiver;
    private String receiver = "";
    private MailReceiverAdapter adapter;
    private EditText editText;

    public MailReceiverDialog(Context context, List<MailUser> receiverlist, EditText editText) {
        super(context);
        this.mContext = context;
        this.receiverlist = receiverlist;
        this.editText = editText;
        createView();
    }

    private void createView() {
        LinearLayout linear_mailreceiver = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_mail_receiver, null);
        lv_mailreceiver = (ListView) linear_mailreceiver.findViewById(R.id.lv_mailreceiver);
        // The adapter is given the caller's list object itself; no copy is made here.
        adapter = new MailReceiverAdapter(mContext, receiverlist);
        lv_mailreceiver.setAdapter(adapter);



        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("编辑人员")
                .setView(linear_mailreceiver)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons call the overridden dismiss below, so "确定" and "关闭" update
                        // the EditText in the same way.
                        dismiss();
                    }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void dismiss() {
        // Each name is followed by a comma, so users A and B give "A,B,". With an empty list, the
        // EditText receives the current receiver value, which starts out empty.
        if (receiverlist.size() > 0) {
            for (MailUser user : receiverlist) {
                receiver = receiver.concat(user.realName + ",");
            }
        }
        editText.setText(receiver);
        super.dismiss();
    }


}

/*
 * Builds the personal page: the user's name, mobile number and avatar, a share entry, and two
 * toggles for push messages and remembered password whose states are read from and written to
 * SharedPreferencesUtil. onCreate reads the "users" and "shareTitle" arguments and the avatar
 * display options, and onCreateView then uses them to fill the views. Row taps and push-toggle
 * changes are passed to the host through MyPersonalInfo, MyClickListener and IPushListerner, so
 * the host must set all three before the user interacts.
 */
package com.alvavel.oaclient.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.ui.widget.OnChangedListener;
import com.alvavel.bpa.ui.widget.SlipButton;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.XddUsers;

public class MyFragment extends Fragment implements View.OnClickListener,
        OnChangedListener {

    private RelativeLayout personal_details_rel, change_pwd_rel,
            check_version_rl;
    private LinearLayout share_rel;
    private RelativeLayout exit_rel;
    private TextView pNameTv, pMobileTv, shareTitleTv;
    private ImageView avater_img;
    /**
     * Takes the stored remember-password flag when the view is built; later toggles write to
     * preferences only, not to this field.
     */
    private boolean is_remember_pwd = true;

    private XddUsers users;//通过bundle获取
    private String shareTitleStr;

    private MyClickListener myClickListener;//监听点击
    private MyPersonalInfo myPersonalInfo;//获取个人信息
    private IPushListerner iPushListerner;

    private SlipButton push_news_slipBtn, forget_pwd_slipBtn;//消息通知按钮、记住密码设置按钮的监听
    private SharedPreferencesUtil sp;//存储配置信息类

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public void setiPushListerner(IPushListerner iPushListerner) {
        this.iPushListerner = iPushListerner;
    }

    public void setMyPersonalInfo(MyPersonalInfo myPersonalInfo) {
        this.myPersonalInfo = myPersonalInfo;
    }

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);

        push_news_slipBtn = (SlipButton) view
                .findViewById(R.id.push_news_slipBtn);
        sp = new SharedPreferencesUtil(getActivity());
        // Both toggles start from the stored preferences so the page shows the saved choices.
        push_news_slipBtn.setChecked(sp.getIsAcceptPush());
        push_news_slipBtn.SetOnChangedListener(new OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                // The preference is written before the host is told, so the host sees the new
                // value if it reads preferences.
                sp.setIsAcceptPush(CheckState);
                iPushListerner.getPushResult(CheckState);
            }
        });

        pNameTv = (TextView) view.findViewById(R.id.pName);
        pMobileTv = (TextView) view.findViewById(R.id.pTel);

        avater_img = (ImageView) view.findViewById(R.id.avatar_img);
        personal_details_rel = (RelativeLayout) view
                .findViewById(R.id.personal_details_rel);
        change_pwd_rel = (RelativeLayout) view
                .findViewById(R.id.bootom_my_changePwd);
        share_rel = (LinearLayout) view.findViewById(R.id.bootom_my_share);
        shareTitleTv = (TextView) view.findViewById(R.id.share_title_tv);
        exit_rel = (RelativeLayout) view.findViewById(R.id.bootom_my_exitSys);
        forget_pwd_slipBtn = (SlipButton) view
                .findViewById(R.id.forget_pwd_slipBtn);
        check_version_rl = (RelativeLayout) view.findViewById(R.id.check_version_rl);

        check_version_rl.setOnClickListener(this);
        is_remember_pwd = sp.getIsRememberPwd();
        forget_pwd_slipBtn.setChecked(is_remember_pwd);
        // This toggle uses the fragment's own OnChanged, which therefore only handles the
        // remember-password setting.
        forget_pwd_slipBtn.SetOnChangedListener(this);

        personal_details_rel.setOnClickListener(this);
        change_pwd_rel.setOnClickListener(this);
        share_rel.setOnClickListener(this);
        exit_rel.setOnClickListener(this);

        // Without a users argument, the name, mobile and avatar views keep their layout defaults.
        if (users != null) {
            pNameTv.setText(StrUtil.getNullStr(users.getRealName()));
            pMobileTv.setText(StrUtil.getNullStr(users.getMobile()));
            if (StrUtil.getNullStr(users.getHeadUrl()).equals("")) {
                avater_img.setBackgroundResource(R.drawable.default_head);
            } else {
                // Head URLs are relative paths joined to the configured server address with a
                // slash.
                imageLoader.displayImage(MethodUtil.readWebUrl(getActivity())
                        + "/" + users.getHeadUrl(), avater_img, options);
            }
        }

        // A non-blank share title is shown after a share prefix; a blank one falls back to the
        // generic share string.
        if (!shareTitleStr.trim().equals("")) {
            shareTitleTv.setText("分享：" + shareTitleStr);
        } else {
            shareTitleTv.setText(R.string.share);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            users = (XddUsers) getArguments().getSerializable("users");
            shareTitleStr = StrUtil.getNullStr(getArguments().getString(
                    "shareTitle"));
        }

        // Avatars show default_head while loading, for an empty URL and on failure; RGB_565 uses 2
        // bytes per pixel instead of 4, images are cached on disk only, and corners are rounded
        // with a 100-pixel radius.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(false).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(100))
                .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the personal-details row goes to MyPersonalInfo, with the loaded user; the
        // password, share, exit and version rows pass their view id to MyClickListener, and the
        // host decides by id.
        if (v.getId() == R.id.personal_details_rel) {
            myPersonalInfo.getPersonalDetail(users);
        } else {
            myClickListener.myInfoClick(v.getId());
        }
    }

    public interface MyClickListener {//获取我的类别被选中的哪一项
        public void myInfoClick(int infoId);
    }

    public interface MyPersonalInfo {//个人信息
        public void getPersonalDetail(XddUsers users);
    }

    public interface IPushListerner {//获取通知中心状态
        public void getPushResult(boolean state);
    }

    @Override
    public void OnChanged(boolean CheckState) {
        sp.setIsRememberPwd(CheckState);
    }
}

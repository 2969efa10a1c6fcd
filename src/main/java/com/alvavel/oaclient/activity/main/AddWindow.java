/*
 * Full-screen popup that shows a grid of IconModule menu entries and opens the matching screen
 * when one is tapped. Callers call init() first, which sets width, height and the status-bar
 * offset, and then showMoreWindow(). That method inflates the layout, binds menus to a
 * PublicAdapter and slides the layout's children in one after another. A tap picks a target by
 * code, then by type, then by id, starts that activity on the owning Activity and dismisses the
 * popup. The close button runs a staggered slide-out, moves the entries into the application's
 * addModule list, empties menus and dismisses.
 */
package com.alvavel.oaclient.activity.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;
import com.alvavel.oaclient.activity.qrcode.MipcaActivityCapture;
import com.alvavel.oaclient.activity.work.ProjectTaskNoteAddActivty;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.fragment.PublicAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddWindow extends PopupWindow implements
		AdapterView.OnItemClickListener {

	private String TAG = AddWindow.class.getSimpleName();
	//弹窗中的菜单项
	private List<IconModule> menus;

	/**
	 * Created with the constructing thread's looper; it posts the staggered animation steps and
	 * the delayed dismiss.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Top of the visible display frame, read in init() and used as the y offset when the popup is
	 * shown at the bottom.
	 */
	private int statusBarHeight;
	private int mWidth;
	private int mHeight;

	/**
	 * Menu ids used only by the fallback part of onItemClick, for entries whose code and type
	 * match none of the earlier checks.
	 */
	private static final int OA_NOTICE = 1;
	private static final int OA_FLOW = 2;
	private static final int OA_DAYILY = 3;

	Activity mContext;

	/**
	 * Stores the host and the list only; the popup has no size until init() runs, and a null list
	 * is replaced in showMoreWindow.
	 */
	public AddWindow(Activity context, List<IconModule> menus) {
		this.mContext = context;
		this.menus = menus;

	}

	/**
	 * Sizes the popup to the whole default display, for example 1080 x 1920 px on such a screen,
	 * and records the frame's top for showAtLocation.
	 */
	public void init() {

		Rect rect = new Rect();

		mContext.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);

		statusBarHeight = rect.top;

		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		setWidth(mWidth);
		setHeight(mHeight);
	}

    private PublicAdapter menuAdapter;
    private GridView myGridView;
    public void showMoreWindow(View parent, final int index) {
        // The layout is inflated again on every call, so the grid, adapter and close listener all
        // belong to this showing.
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.center_music_more_window, null);
        setContentView(layout);

        ImageView more_window_close_img = (ImageView) layout
                .findViewById(R.id.center_music_window_close);
        myGridView = (GridView) layout.findViewById(R.id.gv_main);

        // Replacing null with an empty list keeps the adapter, onItemClick and closeAnimation from
        // working on null.
        if(menus == null){
            menus = new ArrayList<IconModule>();
        }

        menuAdapter = new PublicAdapter(mContext, menus);
        myGridView.setAdapter(menuAdapter);

        myGridView.setOnItemClickListener(AddWindow.this);


        more_window_close_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close sequence is started only while the popup is shown, so a second tap
                // after dismissal does nothing.
                if (isShowing()) {
                    closeAnimation(layout);
                }
            }
        });


        // Children are hidden and scheduled before showAtLocation; the posted steps run only after
        // this method returns, by which time isShowing() is true.
        showAnimation(layout);
        // 设置弹窗外可点击
        setOutsideTouchable(true);
        // 获得焦点
        setFocusable(true);
        // 显示PopupWindow
        showAtLocation(parent, Gravity.BOTTOM, 0, statusBarHeight);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        IconModule menu = menus.get(i);

        if(menu.getCode() != null && menu.getCode().equals("qrcode")){//扫码
            Intent intent = new Intent(mContext, MipcaActivityCapture.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started for a result with request code 1000, so the host Activity's onActivityResult
            // receives the scan.
            mContext.startActivityForResult(intent, 1000);
            AddWindow.this.dismiss();
            return;
        }

        // Type 3 passes the code as moduleCode, with isAdd set to 1.
        if(menu.getType() == 3){
            String url = menu.getCode();
            Intent in = new Intent(mContext, ModuleWebviewActivity.class);
            in.putExtra("moduleCode", url);
            in.putExtra("titleName", menu.getmName());
			in.putExtra("isAdd", 1);
			mContext.startActivity(in);
            AddWindow.this.dismiss();
            return;
        } else if (menu.getType() == 2) {//新流程页面
            Intent intent = new Intent(mContext, FlowWebviewActivity.class);
            intent.putExtra("flowType", 4);
            if(menu.getCode().equals("at")){
                intent.putExtra("type", 1);
            }else{
                intent.putExtra("type", 2);
            }
            intent.putExtra("code", menu.getCode());
            mContext.startActivity(intent);
            AddWindow.this.dismiss();
			return;
        } else if (menu.getType() == 4) {//自定义连接URL地址
            String link = menu.getCode();
            Intent in = new Intent(mContext, LinkWebviewActivity.class);
            in.putExtra("link", link);
            mContext.startActivity(in);
            AddWindow.this.dismiss();
            return;
        }

        // An id other than the three constants opens the entry's own link in LinkWebviewActivity.
        if (menu.getmId() == OA_NOTICE) { //发公告
            Intent it = new Intent(mContext, LinkWebviewActivity.class);
            it.putExtra("link", "weixin/notice/notice_add.jsp");
            mContext.startActivity(it);

        } else if (menu.getmId() == OA_FLOW) {//新流程
			Intent intent = new Intent(mContext, FlowWebviewActivity.class);
			intent.putExtra("flowType", 2);//流程
			mContext.startActivity(intent);
        } else if (menu.getmId() == OA_DAYILY) {//工作日志
			Intent it = new Intent(mContext,
						ProjectTaskNoteAddActivty.class);
			Bundle bundle = new Bundle();
			bundle.putInt("prj_task_type", 4);
			bundle.putInt("work_log_type", 0);
			it.putExtras(bundle);
			mContext.startActivity(it);

		} else{
			Intent it = new Intent(mContext, LinkWebviewActivity.class);
			it.putExtra("link", menu.getLink());
			mContext.startActivity(it);
		}
		// Each of the four id branches reaches this single dismiss.
		AddWindow.this.dismiss();
    }

	/**
	 * The close button is left as it is, so it stays visible while the others slide in. Each child
	 * rises 600 px over 300 ms, with a KickBackAnimator as evaluator.
	 */
	private void showAnimation(final ViewGroup layout) {
		for (int i = 0, len = layout.getChildCount(); i < len; i++) {
			final View view = layout.getChildAt(i);
			if(view.getId() != R.id.center_music_window_close) {
				view.setVisibility(View.INVISIBLE);
				final int j = i;
				// Child i is revealed after i * 30 ms, so with three animated children they
				// appear at 0, 30 and 60 ms. Each slides up from 600 px below its place.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// If the popup was dismissed before this delay ran out, the child stays
						// hidden.
						if (!isShowing()) {
							return;
						}
						view.setVisibility(View.VISIBLE);
						ValueAnimator valueAnimator = ObjectAnimator.ofFloat(
								view, "translationY", new float[] { 600,
										0 });
						valueAnimator.setDuration(300);
						KickBackAnimator kickBackAnimator = new KickBackAnimator();
						kickBackAnimator.setDuration(150);
						valueAnimator.setEvaluator(kickBackAnimator);
						valueAnimator.start();
					}
				}, j * 30);
			}
		}
	}

	/**
	 * Delays run in reverse order: with four children, child 3 starts at 0 ms and child 0 at 90
	 * ms. Each child slides 600 px down over 200 ms and is hidden when its animator ends. The
	 * close button is animated too.
	 */
	private void closeAnimation(final ViewGroup layout) {
		for (int i = 0, len = layout.getChildCount(); i < len; i++) {
			final int j = i;
			final View view = layout.getChildAt(i);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					view.setVisibility(View.VISIBLE);
					ValueAnimator localValueAnimator = ObjectAnimator.ofFloat(
							view, "translationY", new float[] { 0, 600 });
					localValueAnimator.setDuration(200);
					KickBackAnimator kickBackAnimator = new KickBackAnimator();
					kickBackAnimator.setDuration(100);
					localValueAnimator.setEvaluator(kickBackAnimator);
					localValueAnimator.start();
					localValueAnimator
							.addListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {

								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									view.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}
							});
				}
			}, (layout.getChildCount() - j - 1) * 30);
		}

		// The dismiss step fires at 140 ms whatever the state of the child animators.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                // The entries are copied before menus is cleared, because clearing first would
                // leave nothing to add to addModule; the adapter then sees the emptied list.
                List<IconModule> tempMenu = new ArrayList<IconModule>();
                tempMenu.addAll(menus);
				menus.clear();
				MyApplication.getInstance().addModule.addAll(tempMenu);
                menuAdapter.notifyDataSetChanged();
                AddWindow.this.dismiss();
			}
		}, 140);
	}
}

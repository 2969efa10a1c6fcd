/*
 * Shows the user's score breakdown for one month and lets them step between months or open the
 * detail screens. onCreate starts from the current year and zero-based month taken from Calendar,
 * then initView binds the views and makes the first request. Each clickable view carries an
 * Integer tag, and onClick switches on that tag to go back, open the plus, minus or exchange
 * detail screens, or move one month back or forward. Moving to a new month triggers initDate
 * again. initDate posts the year and the one-based month to the server and, on a zero returnCode,
 * copies each field of the parsed Score into its text view.
 */
package com.alvavel.oaclient.activity.score;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Score;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的绩点
 * 
 */
public class MyScoreActivity extends BaseActivity
{

	private TopBar scoreTopbar = null;
	/***
	 * 返回
	 */
	private Button leftBtn = null;
	/***
	 * A级积分
	 */
	private TextView a_point_tv = null;
	/***
	 * 被聘用人员详情
	 */
	private TextView employed_tv = null;
	/**
	 * 聘用评分
	 */
	private TextView score_employed_tv = null;
	/***
	 * 学历详情
	 */
	private TextView education_tv = null;
	/***
	 * 考核成绩
	 */
	private TextView assess_score_tv = null;
	/**
	 * B类绩点
	 */
	private TextView point_b_tv = null;
	/***
	 * 固定评分
	 */
	private TextView score_fixed_tv = null;
	/**
	 * B类加分
	 */
	private TextView point_b_plus_tv = null;
	/***
	 * 扣分
	 */
	private TextView point_b_minus_tv = null;
	/***
	 * 已使用积分
	 */
	private TextView used_point_tv = null;
	/***
	 * 考核月评分
	 */
	private TextView score_mon_tv = null;
	/***
	 * 考核总分
	 */
	private TextView score_all_tv = null;
	/***
	 * B类扣分明细
	 */
	private TextView point_b_minus_detail_tv = null;
	/**
	 * 积分兑换
	 */
	private TextView used_point_detail_tv = null;
	/********
	 * B类加分明细
	 */
	private TextView point_b_plus_detail_tv = null;
	/***
	 * 学历评分
	 */
	private TextView score_edu_tv = null;
	/***
	 * 岗位评分
	 */
	private TextView score_job_tv = null;
	/***
	 * 主要岗位
	 */
	private TextView post_name_tv = null;
	/**
	 * 岗位绩效标题
	 * */
	private TextView assess_score_title_tv = null;
	/***
	 * 无数据情况
	 */
	private LinearLayout myscore_nodate_linear = null;
	/***
	 * 显示无数据内容
	 */
	private TextView data_context_tv = null;
	/**
	 * 有数据情况
	 */
	private ScrollView score_linear_scroll_view = null;
	/**** 当前月 年 上月 下月 */
	private TextView popupwindow_calendar_month = null;
	private RelativeLayout popupwindow_calendar_last_month = null;
	private RelativeLayout popupwindow_calendar_next_month = null;
	/**
	 * Year and zero-based month (0 to 11, as Calendar.MONTH gives them) of the month on screen.
	 * They are converted to one-based when displayed or sent.
	 */
	private int year;
	private int month;
	private Calendar calendar;

	/** 点击控件的标识 */
	private static final int POINT_B_MINUS_DETAIL = 2;
	/**
	 * Tags must all differ from each other and from the literal 1 used for the back button,
	 * because onClick switches on them.
	 */
	private static final int POINT_B_PLUS_DETAIL = 3;
	private static final int USED_POINT_DETAIL = 4;
	/**
	 * Month navigation uses large tag values so they cannot clash with the small detail tags.
	 */
	private static final int LAST_MONTH = 9999;
	private static final int NEXT_MONTH = 9998;
	/**
	 * The last Score parsed in initDate. It is replaced on each successful response for the
	 * current month.
	 */
	private Score score = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The calendar is taken only once here, so the first month shown is the device's current
		// month.
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		setContentView(R.layout.activity_myscore);
		initView();
	}

	/***
	 * 初始化
	 */
	public void initView()
	{
		scoreTopbar = (TopBar) findViewById(R.id.topbar_myscore);
		leftBtn = scoreTopbar.getLeftBtn();
		leftBtn.setOnClickListener(this);
		// The literal 1 is matched by case 1 in onClick.
		leftBtn.setTag(1);

		// 文本控件初始化
		a_point_tv = (TextView) findViewById(R.id.a_point_tv);
		employed_tv = (TextView) findViewById(R.id.employed_tv);
		score_employed_tv = (TextView) findViewById(R.id.score_employed_tv);
		education_tv = (TextView) findViewById(R.id.education_tv);
		assess_score_tv = (TextView) findViewById(R.id.assess_score_tv);
		point_b_tv = (TextView) findViewById(R.id.point_b_tv);
		score_fixed_tv = (TextView) findViewById(R.id.score_fixed_tv);
		point_b_plus_tv = (TextView) findViewById(R.id.point_b_plus_tv);
		point_b_minus_tv = (TextView) findViewById(R.id.point_b_minus_tv);
		used_point_tv = (TextView) findViewById(R.id.used_point_tv);
		score_mon_tv = (TextView) findViewById(R.id.score_mon_tv);
		score_all_tv = (TextView) findViewById(R.id.score_all_tv);
		point_b_minus_detail_tv = (TextView) findViewById(R.id.point_b_minus_detail_tv);
		point_b_minus_detail_tv.setOnClickListener(this);
		point_b_minus_detail_tv.setTag(POINT_B_MINUS_DETAIL);
		used_point_detail_tv = (TextView) findViewById(R.id.used_point_detail_tv);
		used_point_detail_tv.setOnClickListener(this);
		used_point_detail_tv.setTag(USED_POINT_DETAIL);
		point_b_plus_detail_tv = (TextView) findViewById(R.id.point_b_plus_detail_tv);
		point_b_plus_detail_tv.setOnClickListener(this);
		point_b_plus_detail_tv.setTag(POINT_B_PLUS_DETAIL);
		score_edu_tv = (TextView) findViewById(R.id.score_edu_tv);
		post_name_tv = (TextView) findViewById(R.id.post_name_tv);
		score_job_tv = (TextView) findViewById(R.id.score_job_tv);
		assess_score_title_tv = (TextView) findViewById(R.id.assess_score_title_tv);

		myscore_nodate_linear = (LinearLayout) findViewById(R.id.myscore_nodate_linear);
		data_context_tv = (TextView) findViewById(R.id.data_context_tv);
		score_linear_scroll_view = (ScrollView) findViewById(R.id.score_linear_scroll_view);

		popupwindow_calendar_month = (TextView) findViewById(R.id.popupwindow_calendar_month);
		popupwindow_calendar_last_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_last_month);
		popupwindow_calendar_last_month.setTag(LAST_MONTH);
		popupwindow_calendar_last_month.setOnClickListener(this);
		popupwindow_calendar_next_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_next_month);
		popupwindow_calendar_next_month.setTag(NEXT_MONTH);
		popupwindow_calendar_next_month.setOnClickListener(this);
		// The header shows the month one-based. Example: month 0 is shown as 1月.
		popupwindow_calendar_month.setText(year + "年" + (month + 1) + "月");
		// The first request is made for the current month.
		initDate();

	}

	/**
	 * 按控件标识分发点击事件
	 * 
	 * */
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// Each view this class registers as a click listener has an Integer tag. A view without
		// one would fail when the tag is unboxed.
		int type = (Integer) v.getTag();
		switch (type)
		{
		case 1: // 返回
			backAction();
			break;
		case POINT_B_MINUS_DETAIL: // 扣分明细
			Intent intent = new Intent(MyScoreActivity.this, ScorePlusOrMinusActivity.class);
			Bundle bundle = new Bundle();
			// isPlus false selects the deduction details. The month is sent one-based, matching
			// the request in initDate.
			bundle.putBoolean("isPlus", false);
			bundle.putInt("year", year);
			bundle.putInt("month", month + 1);
			intent.putExtras(bundle);
			startActivity(intent);
			// This screen is finished, so returning from the detail screen relies on that screen
			// starting a new one.
			finish();
			break;
		case POINT_B_PLUS_DETAIL:
			Intent intent2 = new Intent(MyScoreActivity.this, ScorePlusOrMinusActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putBoolean("isPlus", true);
			bundle2.putInt("year", year);
			bundle2.putInt("month", month + 1);
			intent2.putExtras(bundle2);
			startActivity(intent2);
			finish();
			break;
		case USED_POINT_DETAIL: // 积分兑换
			startActivity(new Intent(MyScoreActivity.this, IntegrationExchanActivity.class));
			finish();
			break;
		case LAST_MONTH: // 上个月
			// The year must be computed before the month changes, because it reads the old month.
			// Example: month 0 of year Y becomes month 11 of year Y-1.
			year = month == 0 ? year - 1 : year;
			month = month == 0 ? 11 : month - 1;
			// This keeps calendar aligned with year and month after each step.
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			popupwindow_calendar_month.setText(year + "年" + (month + 1) + "月");
			// 上一个月的请求数据
			initDate();
			break;
		case NEXT_MONTH: // 下月
			// Example: month 11 of year Y becomes month 0 of year Y+1. Here too the year is
			// computed from the old month first.
			year = month == 11 ? year + 1 : year;
			month = month == 11 ? 0 : month + 1;
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			popupwindow_calendar_month.setText(year + "年" + (month + 1) + "月");
			// 下一个月的请求数据
			initDate();
			break;
		}
	}

	public void initDate()
	{
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		// The server receives the month as 1 to 12, while the field holds 0 to 11.
		params.put("month", String.valueOf(month + 1));
		params.put("year", String.valueOf(year));

		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/score/myScore", params,
				new AsyncHttpResponseHandler()
				{
					/**
					 * 请求成功方法
					 */
					@Override
					public void onSuccess(String content)
					{
						try
						{
							JSONObject json = new JSONObject(content);
							int res = json.getInt("res");
							if (res == 0)
							{
								JSONObject resultJson = json.getJSONObject("result");
								// If returnCode is missing or res is not 0, the views keep
								// whatever the previous month displayed.
								if (!resultJson.isNull("returnCode"))
								{
									int returnCode = resultJson.getInt("returnCode");
									if (returnCode == 0)
									{
										score_linear_scroll_view.setVisibility(View.VISIBLE);
										myscore_nodate_linear.setVisibility(View.GONE);
										Gson gson = new Gson();
										// Gson maps the data object onto Score by field name. Each
										// getter is then passed through StrUtil.getNullStr before
										// being displayed.
										score = gson.fromJson(resultJson.getJSONObject("data").toString(), Score.class);
										a_point_tv.setText(StrUtil.getNullStr(score.getPoint_a()));
										employed_tv.setText(StrUtil.getNullStr(score.getEmployed()));
										score_employed_tv.setText(StrUtil.getNullStr(score.getScore_employed()));
										education_tv.setText(StrUtil.getNullStr(score.getEducation()));
										assess_score_tv.setText(StrUtil.getNullStr(score.getAssess_score()));
										point_b_tv.setText(StrUtil.getNullStr(score.getPoint_b()));
										score_fixed_tv.setText(StrUtil.getNullStr(score.getScore_fixed()));
										point_b_plus_tv.setText(StrUtil.getNullStr(score.getPoint_b_plus()));
										point_b_minus_tv.setText(StrUtil.getNullStr(score.getPoint_b_minus()));
										used_point_tv.setText(StrUtil.getNullStr(score.getUsed_point()));
										score_mon_tv.setText(StrUtil.getNullStr(score.getScore_mon()));
										score_all_tv.setText(StrUtil.getNullStr(score.getScore_all()));
										score_edu_tv.setText(StrUtil.getNullStr(score.getScore_edu()));
										post_name_tv.setText(StrUtil.getNullStr(score.getPost_name()));
										score_job_tv.setText(StrUtil.getNullStr(score.getScore_job()));
										// 岗位绩效按上个月显示
										int curMonth = month == 0 ? 12 : month;
										assess_score_title_tv.setText(curMonth + "岗位绩效");

									}
									else
									{
										score_linear_scroll_view.setVisibility(View.GONE);
										myscore_nodate_linear.setVisibility(View.VISIBLE);
										// A non-zero returnCode hides the score view and shows the
										// no-data message instead.
										data_context_tv.setText(getResources().getString(R.string.no_score_detail));
									}
								}
							}

						}
						catch (JSONException e)
						{
							// A malformed response is only logged, and the views stay unchanged.
							MyLogger.getLog(RegisterActivity.class.getName()).e(e.getMessage());
						}
						super.onSuccess(content);
					}

					/**
					 * 请求失败方法
					 */
					@Override
					public void onFailure(Throwable error)
					{
						// Network failure shows a long toast and leaves the current values on
						// screen.
						showLongToast(MyScoreActivity.this, getResources().getString(R.string.request_failure));
						super.onFailure(error);
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						// The loopj handler calls onFinish after either success or failure, so the
						// dialog shown at the start of initDate is always removed here.
						removeDialog(0);
					}

				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN)
		{
			// The back key is sent to backAction first, and the event is still passed to the
			// superclass afterwards.
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void backAction()
	{
		// Back from this screen opens MainXdbActivity and finishes this one.
		startActivity(new Intent(MyScoreActivity.this, MainXdbActivity.class));
		finish();
	}
}

/*
 * Feeds a ring chart a single slice for this month's completion percentage, with a fixed center
 * label. Each constructor resets the data through setPercentage(0) and only then calls initPaints,
 * so the label text is already set when it is handed to the chart. The slice list is given to the
 * chart once and is later changed in place by setPercentage.
 */
package com.alvavel.oaclient.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.alvavel.oaclient.R;

import chart.lib.core.ChartRenderer;
import chart.lib.core.ChartSlice;
import chart.lib.view.CircleChartView;

import java.util.LinkedList;

/**
 * 绘制每月完成百分比
 */
public class CircleChart02View extends CircleChartView {
	
	private String logTag = CircleChart02View.class.getSimpleName();
	private Context context;
	private ChartRenderer chart = new ChartRenderer();
	private LinkedList<ChartSlice> slices = new LinkedList<ChartSlice>();
	private String centerText = "";
	
	public CircleChart02View(Context context) {
		super(context);
		this.context = context;
		setPercentage(0);                     //设置起始值为0
		initPaints();
	}
	
	public CircleChart02View(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setPercentage(0);
		initPaints();
	}
	
	public CircleChart02View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setPercentage(0);
		initPaints();
	}
	
	/**
	 * Any exception here is logged rather than thrown, so construction still completes.
	 */
	public void initPaints() {
		try {
			chart.setCenterLabel(centerText);
			chart.setDataSource(slices);
			
			chart.getBgCirclePaint().setColor(context.getResources().getColor(R.color.circle_paint_bg));
			chart.getLabelPaint().setColor(context.getResources().getColor(R.color.white));
			chart.getTitlePaint().setColor(context.getResources().getColor(R.color.crm_charts_sales_title));
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}
	
	@Override
	public void render(Canvas canvas) {
		try {
			chart.render(canvas);
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Passes the new view size to the chart so drawing matches it.
		chart.setChartSize(w, h);
	}
	
	/* 
	 * 设置百分比
	 */
	public void setPercentage (double percentage) {
		// Clears the list first so it holds exactly one slice. A value of 100 or more gets a slice
		// value of 100 but keeps its own label: 120 shows "120.0%", and 45 shows "45.0%" with
		// value 45. A negative value is passed through unchanged.
		slices.clear();
		int color = Color.rgb(246, 202, 13);
		chart.getFillPaint().setColor(getResources().getColor(R.color.crm_month_deal));
		centerText = "本月完成";                     
		if (percentage >= 100f ) {						//完成达到百分之百表示全部完成
			slices.add(new ChartSlice(Double.toString(percentage) + "%", 100, color));
		} else {
			slices.add(new ChartSlice(Double.toString(percentage) + "%", percentage, color));
		}
		
	}
	
}

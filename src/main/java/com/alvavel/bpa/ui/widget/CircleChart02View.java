/*
 * Shows one monthly completion percentage as a single-slice ring chart, using the XCL-Charts
 * CircleChart. Each constructor loads a 0% slice through setPercentage, then chartRender applies
 * the caption, data list and paint colours. onSizeChanged sizes the chart to the view, and render
 * draws it, logging any chart error instead of throwing it.
 */
package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.alvavel.oaclient.R;

import java.util.LinkedList;

import org.xclcharts.chart.CircleChart;
import org.xclcharts.chart.PieData;
import org.xclcharts.view.GraphicalView;

public class CircleChart02View extends GraphicalView {
	private String TAG = "CircleChart02View";
	private CircleChart chart = new CircleChart();
	private LinkedList<PieData> mlPieData = new LinkedList<PieData>();
	private String mDataInfo = "";
	private Context context;

	public CircleChart02View(Context context) {
		super(context);
		this.context = context;
		setPercentage(0);
		chartRender();
	}

	public CircleChart02View(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setPercentage(0);
		chartRender();
	}

	public CircleChart02View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setPercentage(0);
		chartRender();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the chart's drawing range equal to the view's new width and height.
		chart.setChartRange(w, h);
	}

	public void chartRender() {
		try {
			// mDataInfo reaches the chart only here, so a caption set by setPercentage is applied
			// through this call.
			chart.setAttributeInfo(mDataInfo);
			chart.setDataSource(mlPieData);
			chart.getBgCirclePaint().setColor(context.getResources().getColor(R.color.circle_paint_bg));
			chart.getFillCirclePaint().setColor(context.getResources().getColor(R.color.white));
			chart.getDataInfoPaint().setColor(context.getResources().getColor(R.color.crm_charts_sales_title));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Replaces the list with one slice whose label shows the raw value while the slice value is
	 * capped: 120 gives label "120.0%" with value 100, and 45 gives "45.0%" with value 45.
	 */
	public void setPercentage(double percentage) {
		mlPieData.clear();
		int sliceColor = Color.rgb(246, 202, 13);
		chart.getLabelPaint().setColor(getResources().getColor(R.color.crm_month_deal));
		mDataInfo = "本月完成";
		// Values below 100, negatives included, pass through unchanged.
		if (percentage >= 100) {
			mlPieData.add(new PieData(Double.toString(percentage) + "%", 100, sliceColor));
		} else {
			mlPieData.add(new PieData(Double.toString(percentage) + "%", percentage, sliceColor));
		}
	}

	@Override
	public void render(Canvas canvas) {

		try {
			chart.render(canvas);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

}

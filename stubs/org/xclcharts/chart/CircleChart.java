// Stand-in for XCL-Charts (not served by any registry): a ring chart of one percentage, drawn with
// android.graphics — a background disc, an arc of the first slice's percentage in its colour from
// 12 o'clock clockwise, an inner disc that leaves a ring, the slice's label in the middle and the
// attribute info under it.
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class CircleChart {

	private final Paint bgCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dataInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String attributeInfo = "";
	private List<PieData> dataSource;
	private float width;
	private float height;

	public CircleChart() {
		bgCirclePaint.setColor(Color.rgb(220, 220, 220));
		fillCirclePaint.setColor(Color.WHITE);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		dataInfoPaint.setColor(Color.DKGRAY);
		dataInfoPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAttributeInfo(String attributeInfo) {
		this.attributeInfo = attributeInfo;
	}

	/** The list is kept, not copied: later changes to it show at the next render. */
	public void setDataSource(List<PieData> dataSource) {
		this.dataSource = dataSource;
	}

	public Paint getBgCirclePaint() {
		return bgCirclePaint;
	}

	public Paint getFillCirclePaint() {
		return fillCirclePaint;
	}

	public Paint getDataInfoPaint() {
		return dataInfoPaint;
	}

	public Paint getLabelPaint() {
		return labelPaint;
	}

	/** The drawing area, from the canvas's top left; nothing is drawn while it is empty. */
	public void setChartRange(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void render(Canvas canvas) throws Exception {
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = Math.min(width, height) / 2f * 0.9f;
		canvas.drawCircle(cx, cy, radius, bgCirclePaint);

		PieData data = dataSource != null && !dataSource.isEmpty() ? dataSource.get(0) : null;
		if (data != null) {
			float sweep = (float) (Math.max(0d, Math.min(100d, data.percentage)) * 3.6d);
			arcPaint.setColor(data.color);
			canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90f, sweep, true, arcPaint);
		}
		canvas.drawCircle(cx, cy, radius * 0.8f, fillCirclePaint);

		labelPaint.setTextSize(radius * 0.3f);
		dataInfoPaint.setTextSize(radius * 0.16f);
		if (data != null && data.label != null) {
			canvas.drawText(data.label, cx, cy, labelPaint);
		}
		if (attributeInfo != null && attributeInfo.length() > 0) {
			canvas.drawText(attributeInfo, cx, cy + dataInfoPaint.getTextSize() * 1.6f, dataInfoPaint);
		}
	}
}

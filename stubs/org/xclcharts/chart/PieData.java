// Stand-in for XCL-Charts (not served by any registry): one slice of chart data — its label, its
// percentage (0-100) and its colour.
package org.xclcharts.chart;

public class PieData {

	final String label;
	final double percentage;
	final int color;

	public PieData(String label, double percentage, int color) {
		this.label = label;
		this.percentage = percentage;
		this.color = color;
	}
}

/*
 * Stand-in for AChartEngine, a chart library that no registry serves: how a series marks its
 * points.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}

package com.peldeto.sa.statistics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.peldeto.sa.R;
import com.peldeto.sa.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Paint, points and plot bounds are static, so all GraphView instances share them; the latest size
 * change or update wins.
 */
public class GraphView extends View {

	private static final int Y_GRADUATION_NUMBER = 3;
	private static final int GRAPH_MARGIN_BOTTOM_GRADUATION_TEXT = 15;
	private static final int GRAPH_BORDER_BOTTOM_VALUE = 35;
	private static final int GRAPH_BORDER_VALUE = 17;
	private static final int GRADUATION_BAR_SIZE = 5;
	private static final int GRADUATION_X_SCALE = 12;
	private static final int GRADUATION_Y_SCALE = GRAPH_BORDER_VALUE;
	private static final int GRADUATION_Y_SCALE_YEAR = 30;
	private static final int MAX_NUMBER_ON_ONE_DIGIT = 9;
	private static final int PERCENT_VALUE = 100;
	private static final double MINIMUM_RANGE = 0.4;
	private static Paint paint;
	private static final int CURVE_FOCUS_IN_GRAPH_1 = 8;
	private static final int CURVE_FOCUS_IN_GRAPH_2 = 9;

	private ArrayList<Long> currentGraphGraduationX;
	private ArrayList<Long> currentGraphGraduationY;

	/**
	 * Missing values stay in this list with y -1, so indexes match the date list.
	 */
	private static ArrayList<PointF> listPoints = new ArrayList<PointF>();

	private double yValueBottom = 0.0;
	private double yValueTop = 0.0;
	private float scale;
	private GraphViewObserverInterface currentSizeChangedObserver;
	private static int currentXLeft = 0;
	private static int currentXRight = 0;
	private static int currentYBottomGraph = 0;
	private static int currentYTopGraph = 0;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The observer must be registered via setOnSizeChanged before the first layout, as it is
		// called here without a null check.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(getResources().getDimension(
				R.dimen.statistics_graph_text_size));
		// Screen y grows downward: currentYBottomGraph is the upper plot edge and currentYTopGraph
		// the lower one, 35 dp up to leave room for dates. At density 2 and width 400, x runs from
		// 34 to 366.
		currentXLeft = (int) (GRAPH_BORDER_VALUE * scale);
		currentXRight = (int) (w - GRAPH_BORDER_VALUE * scale);
		currentYBottomGraph = (int) (GRAPH_BORDER_VALUE * scale);
		currentYTopGraph = (int) (h - GRAPH_BORDER_BOTTOM_VALUE * scale);

		// Call suitable function when the graph context is set
		currentSizeChangedObserver.notifyGraphSizeChanged();

	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// The axis pass sets the shared paint's color and stroke, which the graduations reuse;
		// drawPoints then switches to the curve color.
		drawBackgroundAndAxis(canvas, currentXLeft, currentXRight,
				currentYBottomGraph, currentYTopGraph);
		drawGraduationX(canvas, currentXLeft, currentXRight, currentYBottomGraph, currentYTopGraph);
		drawGraduationY(canvas, currentYBottomGraph, currentYTopGraph);
		drawPoints(canvas, currentXLeft, currentXRight, currentYBottomGraph, currentYTopGraph);

	}

	/**
	 * @param canvas
	 * @param yBottomGraph
	 * @param yTopGraph
	 */
	private void drawGraduationY(Canvas canvas, int yBottomGraph, int yTopGraph) {
		double yRange = 0.0;
		float unit = 0;
		double yRangeUnit = 0.0;

		yRange = yValueTop - yValueBottom;
		// Ticks start at the upper edge, a third of the plot height apart; tick 0 carries the
		// highest value.
		unit = (yTopGraph - yBottomGraph) / Y_GRADUATION_NUMBER;
		yRangeUnit = yRange / Y_GRADUATION_NUMBER;
		if (yRangeUnit == 0) {
			yRangeUnit = yValueTop / Y_GRADUATION_NUMBER;
		}

		for (int i = 0; i < Y_GRADUATION_NUMBER; i++) {
			float startX = currentXLeft;
			float endX = currentXLeft;
			canvas.drawLine(startX, i * unit + yBottomGraph, endX
					+ GRADUATION_BAR_SIZE * scale, i * unit + yBottomGraph,
					paint);
			float graphValue = (float) ((Y_GRADUATION_NUMBER - i) * yRangeUnit + yValueBottom);
			// Zero labels are skipped. Above 9 there are no decimals, otherwise exactly one:
			// bottom 2 and top 8 give 8.0, 6.0, 4.0.
			if (graphValue != 0) {
				double consumptionValue = graphValue;
				DecimalFormat df = new DecimalFormat();
				if (consumptionValue > MAX_NUMBER_ON_ONE_DIGIT) {
					df.setMaximumFractionDigits(0);
				} else {
					df.setMaximumFractionDigits(1);
					df.setMinimumFractionDigits(1);
				}
				canvas.drawText(df.format(consumptionValue), currentXLeft
						- GRADUATION_Y_SCALE * scale, yBottomGraph + i * unit
						+ getResources().getDimension(
								R.dimen.statistics_graph_text_size), paint);
			}
		}

	}

	/**
	 * @param canvas
	 * @param xLeft 
	 * @param xRight 
	 * @param yBottomGraph 
	 * @param yTopGraph 
	 */
	private void drawGraduationX(Canvas canvas, int xLeft, int xRight, int yBottomGraph, int yTopGraph) {

		// Date i is drawn under point i, so the date list must not outgrow the point list. Dates
		// are in seconds.
		if (!listPoints.isEmpty()) {
			int xGraduationListSize = currentGraphGraduationX.size();
			int currentYearToDisplay;
			// The dates are wall-clock seconds: read in GMT, as the trips list does, they give the
			// trips' own days whatever the device time zone.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			currentYearToDisplay = calendar.get(Calendar.YEAR);
			// A year is printed only where it changes, starting from the current year, so this
			// year's dates show none.
			int previousYearDisplayed = calendar.get(Calendar.YEAR);

			for (int i = 0; i < xGraduationListSize; i++) {
				if (i == xGraduationListSize - 1) {
					canvas.drawPoint(xRight, yTopGraph, paint);
					canvas.drawLine(xRight, yTopGraph, xRight, yTopGraph
							- GRADUATION_BAR_SIZE * scale, paint);
				} else {
					canvas.drawPoint(listPoints.get(i).x, yTopGraph, paint);
					canvas.drawLine(listPoints.get(i).x, yTopGraph,
							listPoints.get(i).x, yTopGraph - GRADUATION_BAR_SIZE * scale, 
							paint);
				}
				if ( i < xGraduationListSize ) {
					calendar.setTimeInMillis(currentGraphGraduationX.get(i) * Utils.MILLISECOND_CONVERSION);
					currentYearToDisplay = calendar.get(Calendar.YEAR);
					if ( currentYearToDisplay != previousYearDisplayed ) {
						canvas.drawText(currentYearToDisplay + "", 					
								(listPoints.get(i).x) - GRADUATION_X_SCALE * scale, yTopGraph + GRADUATION_Y_SCALE_YEAR * scale, 
								paint);
						previousYearDisplayed = currentYearToDisplay;
					}
					canvas.drawText(DateFormat.format(getContext().getString(R.string.month_day_date_format),
									calendar).toString(),
							(listPoints.get(i).x) - GRADUATION_X_SCALE * scale, yTopGraph + GRAPH_MARGIN_BOTTOM_GRADUATION_TEXT * scale, 
							paint);
										
				}
			}
		}

	}

	/**
	 * Update current graph 
	 */
	public final void updateGraph(ArrayList<Double> value, ArrayList<Long> graphGraduationX) {
		
		// Call after onSizeChanged has set the bounds. Values of -1 mark missing samples.
		double yPointMin;
		double yPointMax;
		int xLineSize;
		int yLineSize;
		int numberOfPoint;
		float yCoordinate;
		float startXInRawLine;
		
		// Set the date list for X graduation
		this.currentGraphGraduationX = graphGraduationX;
		
		// Clean previous graph context
		resetGraphContext();
		
		// Graph initialization
		if (!value.isEmpty()) {
			// Find the maximum and minimum on this sample
			PointF minMax = findMinAndMax(value);
			yPointMax = minMax.x;
			yPointMin = minMax.y;
			// If there is at least one data not equal to -1
			if ((yPointMax > -1) && (yPointMin > -1)) {
				// Calculate statistics information
				if (yPointMin == yPointMax) {
					yPointMin = 0;
				}
				// Pads by an eighth of (max - min) on each side, floored at 0: 4 to 8 gives 3.5 to
				// 8.5. Equal values set min to 0, so all 5 gives 0 to 5.625.
				yValueBottom = Math.max(
						((CURVE_FOCUS_IN_GRAPH_2 * yPointMin - yPointMax) / CURVE_FOCUS_IN_GRAPH_1),
						0.0);
				yValueTop = Math
						.max((CURVE_FOCUS_IN_GRAPH_2 * yPointMax - yPointMin)
								/ CURVE_FOCUS_IN_GRAPH_1, 0.0);

				// Ranges under 0.4 widen by 0.2 each way, still floored at 0.
				if (yValueTop - yValueBottom < MINIMUM_RANGE) {
					yValueTop = Math.max(yValueTop + (MINIMUM_RANGE / 2), 0.0);
					yValueBottom = Math.max(
							yValueBottom - (MINIMUM_RANGE / 2), 0.0);
				}

				numberOfPoint = value.size();
				xLineSize = currentXRight - currentXLeft;
				yLineSize = currentYTopGraph - currentYBottomGraph;

				// A single value yields no curve. Spacing is integer-divided: 332 px over 7 values
				// gives 55, so the last point is at x 364.
				if (numberOfPoint > 1) {
					// compute the points of the graphic curve (raw line)
					startXInRawLine = xLineSize / (numberOfPoint - 1);

					for (int i = 0; i < numberOfPoint; i++) {
						yCoordinate = defineYCoordinate(value.get(i), yLineSize);
						listPoints.add(new PointF(currentXLeft + (i * startXInRawLine),
								yCoordinate));
					}
				}
			}
		}
		invalidate();
	}

	/**
	 * Define the point position on the Y axis
	 * depending to the current drawing param
	 * @param currentPointValue
	 * @param yLineSize
	 * @return the value defined
	 */
	private float defineYCoordinate(Double currentPointValue, int yLineSize) {
		// Negative values return -1, the missing marker. Zero is placed as any other value: the
		// bottom value is then 0, so it lies on the lower edge. Anything goes to the upper edge
		// when the range is empty. The *100 and /100 cancel out.
		float yCoordinate = -1;
		double yRange = 0.0;
		yRange = yValueTop - yValueBottom;
		// Calculate coordinates in pixel
		// Prevent division by 0
		if (yRange > 0 && currentPointValue >= 0) {
			yCoordinate = (float) (currentYBottomGraph + yLineSize * ((((yValueTop
					- currentPointValue) * PERCENT_VALUE / yRange)) / PERCENT_VALUE));
		} else if (currentPointValue >= 0) {
			yCoordinate = currentYBottomGraph;
		}
		return yCoordinate;
	}

	/**
	 * Find the maximum and minimum existing values in the current sample
	 * Except for values set with a value set to -1 
	 * @param value
	 * @return PointF : maximum and minimum
	 */
	private PointF findMinAndMax(ArrayList<Double> value) {
		// The caller guarantees a non-empty list. A real minimum is never replaced by -1, so min
		// is -1 only when all values are. Result: max in x, min in y.
		double yPointMax = value.get(0);
		double yPointMin = value.get(0);
		for (double currentValueCandidate : value) {
			if (yPointMax < currentValueCandidate) {
				// Select the new maximum value
				yPointMax = currentValueCandidate;
			}
			if (((yPointMin > currentValueCandidate) && 
					(currentValueCandidate != -1)) || (yPointMin == -1)) {
				// Select the new minimum value
				yPointMin = currentValueCandidate;
			}
		}
		return new PointF((float) yPointMax, (float) yPointMin);
	}

	/**
	 * Clean all data used to set Graph context to initialize them
	 */
	private void resetGraphContext() {
		if (listPoints != null) {
			listPoints.clear();
		} else {
			listPoints = new ArrayList<PointF>();
		}

		if (currentGraphGraduationY != null) {
			currentGraphGraduationY.clear();
		} else {
			currentGraphGraduationY = new ArrayList<Long>();
		}
	}

	/**
	 * Draw Background and axis
	 * @param canvas
	 * @param xLeft 
	 * @param xRight 
	 * @param yBottom 
	 * @param yTop
	 */
	private void drawBackgroundAndAxis(Canvas canvas, int xLeft, int xRight, int yBottom, int yTop) {

		// axis
		paint.setColor(getContext().getResources().getColor(R.color.graph_axis));
		paint.setStrokeWidth(2);
		// Horizontal axis
		canvas.drawLine(xLeft, yTop, xRight, yTop, paint);
		// Vertical Axis
		canvas.drawLine(xLeft, yTop, xLeft, yBottom, paint);
	}

	/**
	 * Draw the curve in the graph
	 * @param canvas
	 * @param xLeft 
	 * @param xRight 
	 * @param yBottom
	 * @param yTop 
	 */
	private void drawPoints(Canvas canvas, int xLeft, int xRight, int yBottom, int yTop) {
		int firstElement;
		int previousElement ;
		int listSize ;
		PointF pOrigin;
		Path path;
		Paint fgPaintSel;
		int currentElement ;
		
		if (!listPoints.isEmpty()) {
			// Passing -1 searches from index 0; getting -1 back means no valid point.
			firstElement = findNextItem(-1, listPoints);
	
			if (firstElement != -1) {
				pOrigin = listPoints.get(firstElement);

				// drawing the origin
				canvas.drawPoint(pOrigin.x, pOrigin.y, paint);

				paint.setColor(getContext().getResources().getColor(
						R.color.graph_color));

				previousElement = firstElement;

				listSize = listPoints.size();
				currentElement = findNextItem(previousElement, listPoints);
				// stop when no further valid point is found
				while (currentElement < listSize) {
					if (currentElement == previousElement) {
						break;
					}
	
					// Continuous line instead
					if (currentElement == previousElement + 1) {
						// Draw a line between this point and the next one
						canvas.drawLine(pOrigin.x, pOrigin.y,
								listPoints.get(currentElement).x,
								listPoints.get(currentElement).y, paint);
					} else { 
						// Draw with a differente dash Path Effect to differentiate default value
						// from real value
						fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG);
						// Gaps left by missing values get a white dashed line, with dash and gap
						// equal to the text size.
						fgPaintSel.setStyle(Paint.Style.STROKE);
						fgPaintSel.setColor(Color.WHITE);
						fgPaintSel.setStrokeWidth(2);
						fgPaintSel
								.setPathEffect(new DashPathEffect(
										new float[] {
												getResources()
														.getDimension(
																R.dimen.statistics_graph_text_size),
												getResources()
														.getDimension(
																R.dimen.statistics_graph_text_size) }, 0));
						path = new Path();
						path.moveTo(pOrigin.x, pOrigin.y);
						path.lineTo(listPoints.get(currentElement).x,
								listPoints.get(currentElement).y);
						canvas.drawPath(path, fgPaintSel);
	
					}
	
					pOrigin = listPoints.get(currentElement);
	
					// drawing origin
					canvas.drawPoint(pOrigin.x, pOrigin.y, paint);
					previousElement = currentElement;
					currentElement = findNextItem(previousElement, listPoints);
				}
				// True only when the first valid point is also the last, so a lone point gets a
				// cross.
				if (currentElement == firstElement) {
					drawStar(canvas, pOrigin);
				}
			}
		}
	}

	/**
	 * Draw a star when Points are not joined
	 * @param canvas
	 * @param origin 
	 */
	private void drawStar(Canvas canvas, PointF origin) {
		canvas.drawLine(origin.x - GRADUATION_BAR_SIZE * scale, origin.y, origin.x
				+ GRADUATION_BAR_SIZE * scale, origin.y, paint);
		canvas.drawLine(origin.x, origin.y + GRADUATION_BAR_SIZE * scale,
				origin.x, origin.y - GRADUATION_BAR_SIZE  * scale, paint);

	}

	/**
	 * Find next item in the list 
	 * @param currentPosition
	 * @param currentPointList
	 * @return item defined
	 */
	private int findNextItem(int currentPosition, ArrayList<PointF> currentPointList) {
		// Returns currentPosition when no later point has y other than -1.
		int elementPosition = currentPosition;
		int listSize = currentPointList.size();

		for (int i = currentPosition + 1; i < listSize; i++) {
			if (currentPointList.get(i).y != -1) {
				elementPosition = i;
				break;
			}
		}
		return elementPosition;
	}
	
	/**
	 * set the GraphViewObserver on size changed
	 * @param sizeChangedObserver
	 */
	public final void setOnSizeChanged( GraphViewObserverInterface sizeChangedObserver ) {
		this.currentSizeChangedObserver = sizeChangedObserver;
	}
}

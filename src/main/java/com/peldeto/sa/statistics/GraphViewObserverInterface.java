package com.peldeto.sa.statistics;

/**
 *  Observer to obtain dimension of the GraphView 
 */
public interface GraphViewObserverInterface {
	/**
	 * Called at the end of each onSizeChanged, once the plot bounds are known.
	 */
	public void notifyGraphSizeChanged();
}

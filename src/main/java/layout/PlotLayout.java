package layout;

import plot.BottomAxis;
import plot.GraphArea;
import plot.LeftAxis;
import plot.RightAxis;
import plot.TitleBar;
import plot.ZoomOverlay;

/**
 * The parts of DataPlot that share its canvas. DataPlot sizes each part's bounds through these
 * fields when it draws.
 */
public class PlotLayout {
	public final TitleBar titleBar;
	public final BottomAxis bottomAxis;
	public final LeftAxis leftAxis;
	public final RightAxis rightAxis;
	public final GraphArea graph;
	public final ZoomOverlay zoomOverlay;

	public PlotLayout(TitleBar titleBar, BottomAxis bottomAxis, LeftAxis leftAxis, RightAxis rightAxis, GraphArea graph, ZoomOverlay zoomOverlay) {
		this.titleBar = titleBar;
		this.bottomAxis = bottomAxis;
		this.leftAxis = leftAxis;
		this.rightAxis = rightAxis;
		this.graph = graph;
		this.zoomOverlay = zoomOverlay;
	}
}

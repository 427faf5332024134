package plot;

import android.content.Context;

/**
 * The value axis right of DataPlot's graph; it scales the secondary series.
 */
public class RightAxis extends ValueAxis {

	public RightAxis(Context context) {
		super(context);
	}
}

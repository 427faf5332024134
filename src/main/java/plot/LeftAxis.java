package plot;

import android.content.Context;

/**
 * The value axis left of DataPlot's graph; it scales the primary series.
 */
public class LeftAxis extends ValueAxis {

	public LeftAxis(Context context) {
		super(context);
	}
}

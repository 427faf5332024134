package app.ui.elevation;

/** A goal card that shows whether it is being moved: active while dragged, inactive otherwise. */
public interface CardColorTarget {
    void applyActiveCardColor();

    void applyInactiveCardColor();
}

/*
 * Radio button that can tint its button with colors derived from the Material theme. The
 * constructor wraps the context in a theme overlay, applies an explicit buttonTint attribute if
 * one is present, and records the useMaterialThemeColors flag. The theme-based tint is applied
 * only when the view is attached with no tint already set, or when setUseMaterialThemeColors(true)
 * is called. That tint list is built once from three theme colors and then cached.
 */
package radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * Radio button that can tint its button with colors taken from the Material theme.
 */
public final class MaterialRadioButton extends AppCompatRadioButton {
  public static final int DEFAULT_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
  /**
   * Each row's index matches a color slot filled in getMaterialThemeColorsTintList. ColorStateList
   * uses the first row that matches, and a negated attribute means that state must be absent.
   */
  public static final int[][] STATE_LIST =
          new int[][] {
                  new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                  new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                  new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                  new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
          };

  public ColorStateList tintList;
  public boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    // The overlay has to be applied inside the super call, so that getContext() below returns the
    // themed context used for attribute lookup.
    super(MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, DEFAULT_STYLE_RES), attrs, R.attr.radioButtonStyle);

    Context themedContext = getContext();
    TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialRadioButton, R.attr.radioButtonStyle, DEFAULT_STYLE_RES);

    // Setting an explicit tint here makes the tint non-null, so onAttachedToWindow will not
    // replace it with theme colors.
    if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, R.styleable.MaterialRadioButton_buttonTint));
    }
    useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    // The TypedArray is recycled only after every attribute has been read, since it cannot be used
    // afterward.
    attributes.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built lazily and never cleared, so a later theme change does not rebuild it.
    if (tintList == null) {
      int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

      int[] colors = new int[STATE_LIST.length];

      // Each color is the second color laid over colorSurface at the given alpha. Enabled and
      // checked uses colorControlActivated fully opaque, enabled and unchecked uses colorOnSurface
      // at 0.54, and both disabled states use colorOnSurface at 0.38.
      colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
      colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
      colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      tintList = new ColorStateList(STATE_LIST, colors);
    }
    return tintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs on attach rather than in the constructor, and is skipped whenever any tint, such as one
    // from buttonTint, is already set.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Turning the flag off clears the tint entirely, including a tint that came from buttonTint.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }
}

package radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.activity.b0_2;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.R;

import compat.ButtonTintCompat;
import overlay.ThemeOverlay;
import resources.ColorResources;
import theme.ThemeAttributes;

/**
 * Radio button that can tint its button with colors taken from the Material theme.
 */
public final class MaterialRadioButton extends AppCompatRadioButton {
  public static final int DEFAULT_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
  /**
   * Each entry sets both enabled and checked, so exactly one entry matches any state. The colors
   * array must keep this same index order.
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
    // The context is wrapped before super runs, so the theme overlay applies to everything the
    // view resolves.
    super(ThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, DEFAULT_STYLE_RES), attrs, R.attr.radioButtonStyle);

    // getContext() returns the wrapped context, so attributes below are read with the overlay
    // applied.
    Context context2 = getContext();
    TypedArray attributes = ThemeAttributes.obtainStyledAttributes(context2, attrs, R.styleable.MaterialRadioButton, R.attr.radioButtonStyle, DEFAULT_STYLE_RES);

    if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
      ButtonTintCompat.setButtonTintList(this, ColorResources.getColorStateList(context2, attributes, R.styleable.MaterialRadioButton_buttonTint));
    }
    useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    // The array is recycled only after the last read, since it must not be used once recycled.
    attributes.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // The list is built once and then reused from tintList.
    if (tintList == null) {
      int colorControlActivated = b0_2.p(this, R.attr.colorControlActivated);
      int colorOnSurface = b0_2.p(this, R.attr.colorOnSurface);
      int colorSurface = b0_2.p(this, R.attr.colorSurface);

      int[] colors = new int[STATE_LIST.length];

      colors[0] = b0_2.z(1f, colorSurface, colorControlActivated);
      colors[1] = b0_2.z(0.54f, colorSurface, colorOnSurface);
      // Both disabled states use 0.38, whether checked or not.
      colors[2] = b0_2.z(0.38f, colorSurface, colorOnSurface);
      colors[3] = b0_2.z(0.38f, colorSurface, colorOnSurface);
      tintList = new ColorStateList(STATE_LIST, colors);
    }
    return tintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Theme colors apply only when no button tint is set yet, so a buttonTint from XML takes
    // precedence.
    if (useMaterialThemeColors && ButtonTintCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      ButtonTintCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Turning this off clears the tint entirely, including one set from buttonTint.
      ButtonTintCompat.setButtonTintList(this, null);
    }
  }
}

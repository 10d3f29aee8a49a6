/*
 * A radio button that can tint its button from theme colors. The constructor wraps the context in
 * a theme overlay, applies an explicit buttonTint attribute when present and records the
 * useMaterialThemeColors flag. The theme tint is applied on attach only when no tint list is set
 * yet, so an explicit buttonTint keeps priority. The theme-based tint list is built lazily once
 * per view and reused.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.google.android.material.resources.MaterialResources;
import tek.games.net.jigsawpuzzle.R;

public class MaterialRadioButton extends AppCompatRadioButton {

  private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

  /**
   * Rows pair with the color array by index: enabled checked, enabled unchecked, disabled checked,
   * disabled unchecked; the first matching row wins.
   */
  private static final int[][] tintStates = new int[][] {
      new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };
  private ColorStateList materialThemeTintList;

  private boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    // The two-argument form uses radioButtonStyle as the default style attribute.
    this(context, attrs, R.attr.radioButtonStyle);
  }

  /**
   * Entry 0 layers the colorControlActivated value fully over the colorSurface value; entries 1 to
   * 3 layer the colorOnSurface value at 54% or 38% opacity.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeTintList == null) {
      int[] colorOnSurface = new int[tintStates.length];
      int colorPrimary = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorControlNormal = MaterialColors.getColor(this, R.attr.colorSurface);
      colorOnSurface[0] =
          MaterialColors.layer(colorControlNormal, colorPrimary, 1f);
      colorOnSurface[1] = MaterialColors.layer(colorControlNormal, colorSurface, 0.54f);
      colorOnSurface[2] = MaterialColors.layer(colorControlNormal, colorSurface, 0.38f);
      colorOnSurface[3] = MaterialColors.layer(colorControlNormal, colorSurface, 0.38f);
      materialThemeTintList = new ColorStateList(tintStates, colorOnSurface);
    }
    return materialThemeTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Applies the theme tint only when the flag is set and no tint list is present, so a
    // buttonTint from attributes is not replaced.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Passing false clears the tint list entirely, including one set from the buttonTint
      // attribute.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

    // Switches to the overlay-wrapped context so styled attributes resolve against the overlay
    // theme.
    context = getContext();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context, attrs, R.styleable.MaterialRadioButton, defStyleAttr, defaultStyleRes);

    if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          MaterialResources.getColorStateList(
              context, a, R.styleable.MaterialRadioButton_buttonTint));
    }
    // Only the flag is stored here; the tint itself is applied later in onAttachedToWindow.
    useMaterialThemeColors =
        a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    // Recycled only after every attribute read, since the TypedArray must not be used once
    // released.
    a.recycle();
  }
}

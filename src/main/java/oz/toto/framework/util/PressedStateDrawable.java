/*
 * Wraps a button background in a one-layer drawable that redraws itself on view state changes.
 * When enabled and pressed it applies a light-gray lighting filter. When disabled it clears the
 * filter and drops alpha to normalAlpha (100 of 255). Otherwise it shows unfiltered at full
 * opacity. isStateful returns true so the framework passes state changes to onStateChange.
 */
package oz.toto.framework.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class PressedStateDrawable extends LayerDrawable {
	final StatefulButton button;
	
	/**
	 * Multiplies each color channel by light gray and adds 1, which darkens the pressed image.
	 */
	protected ColorFilter pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);
	protected int normalAlpha = 100;
	
	public PressedStateDrawable(StatefulButton button, Drawable drawable) {
		super(new Drawable[] { drawable });
		this.button = button;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean enabled = false;
		boolean pressed = false;

		for ( int state : states ) {
			if (state == android.R.attr.state_enabled)
				enabled = true;
			else if (state == android.R.attr.state_pressed)
				pressed = true;
		}

		// Mutating first keeps these alpha and filter changes from reaching other drawables that
		// share the same constant state.
		mutate();
		// Full opacity, unless the disabled branch below lowers it.
		setAlpha(255);
		if ( enabled && pressed ) {
			setColorFilter(this.pressedFilter);
		} else if ( !enabled ) {
			setColorFilter(null);
			setAlpha(this.normalAlpha);
		} else {
			setColorFilter(null);
		}

		invalidateSelf();

		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		return true;
	}
	
}

/*
 * A Button holding an int state (default -1) that wraps each background given to
 * setBackgroundDrawable in a PressedStateDrawable, which supplies its pressed and disabled looks.
 */
package oz.toto.framework.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public class StatefulButton extends Button {
	private int state = -1;

	public StatefulButton(Context context) {
		super(context);
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getState() {
		return this.state;
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		super.setBackgroundDrawable(new PressedStateDrawable(this, drawable));
	}
	
}

// Stand-in for the FancyButtons library, which no registry serves: a plain button view, written
// for this project, that the alarm screen's layout holds.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

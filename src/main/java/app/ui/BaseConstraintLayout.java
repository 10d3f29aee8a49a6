package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.h0_2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements h0_2 {
    public static boolean enabled;

    /**
     * Passes null context and attributes straight to ConstraintLayout.
     */
    protected BaseConstraintLayout() {
        super(null, null);
    }
}

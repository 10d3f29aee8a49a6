package app.ui;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    public static boolean enabled;

    /**
     * Passes null context and attributes straight to ConstraintLayout.
     */
    protected BaseConstraintLayout() {
        super(null, null);
    }
}

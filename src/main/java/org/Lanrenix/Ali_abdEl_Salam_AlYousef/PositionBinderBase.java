/*
 * Binder that returns the same layout and binding variable for every element.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

public class PositionBinderBase implements PositionBinder {
    protected final int bindingVariableId;
    protected final int layoutId;

    public PositionBinderBase(int bindingVariableId, int layoutId) {
        this.bindingVariableId = bindingVariableId;
        this.layoutId = layoutId;
    }

    /**
     * The element argument is ignored, so every position shares these ids.
     */
    @Override
    public int getBindingVariableId(int element) {return bindingVariableId;}

    @Override
    public int getLayoutResId(int element) {return layoutId;}
}

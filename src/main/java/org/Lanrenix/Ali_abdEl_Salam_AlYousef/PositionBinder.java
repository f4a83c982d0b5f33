/*
 * Maps an element's position to the layout and binding variable that render it.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

public interface PositionBinder {
    int getLayoutResId(int element);
    int getBindingVariableId(int element);
}

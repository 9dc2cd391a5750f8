/*
 * Stand-in for the kankan wheel widget library, which no registry serves: the listener a
 * WheelView tells of changes to its current item.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	/**
	 * Called after the current item of the wheel has changed from oldValue to newValue.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}

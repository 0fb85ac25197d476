/*
 * Receives the gender GenderDialog picked: 1 male, 0 female.
 */
package com.ralnozo.zcgbim.personal;

public interface GenderSelectListener {
	void onGenderSelected(int gender);
}

/*
 * Contract for stepping through a wizard: next advances, back returns.
 */
package com.mimerio.reciver.wizard;

public interface WizardNavigation {
	void next();
	void back();
}

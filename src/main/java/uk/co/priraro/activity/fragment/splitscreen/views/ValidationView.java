/*
 * Lets the login and sign-up views show or hide the invalid-details warning.
 */
package uk.co.priraro.activity.fragment.splitscreen.views;

public interface ValidationView {
	void showInvalidDetailsWarning();
	void hideInvalidDetailsWarning();
}

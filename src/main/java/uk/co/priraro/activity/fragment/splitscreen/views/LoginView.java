/*
 * Login view contract: supplies entered email and password and receives a finish callback.
 */
package uk.co.priraro.activity.fragment.splitscreen.views;

public interface LoginView extends ValidationView {
	String getPassword();
	String getEmail();
	void onLoginFinished();
}

/*
 * Sign-up view contract: supplies entered names, email, password, confirmation and the
 * features-and-offers flag, and receives a success callback.
 */
package uk.co.priraro.activity.fragment.splitscreen.views;

public interface SignUpView extends ValidationView{

	String getFirstName();
	String getLastName();
	String getEmail();
	String getPassword();
	boolean getFeaturesAndOffers();
	String getPasswordConfirmation();
	void onSignUpSuccessfully();

}

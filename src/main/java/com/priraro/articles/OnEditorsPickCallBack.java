/*
 * Callback exposing two no-argument actions, buySingleIssue and viewSubscription, for an
 * implementer to handle.
 */
package com.priraro.articles;

public interface OnEditorsPickCallBack {

	public void buySingleIssue();

	public void viewSubscription();

}

/*
 * Content of the saved-issues tab: sets its layout and leaves all other behaviour to
 * BaseArchiveIssues.
 */
package uk.co.priraro.activity;

import android.os.Bundle;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseArchiveIssues;

public class ArchiveSavedIssues extends BaseArchiveIssues {

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.activity_archive_saved_issues);
	}

}

// Stand-in for Crashlytics Answers' SearchEvent.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent>
{
	public SearchEvent()
	{
		super("search");
	}

	public SearchEvent putQuery(String query)
	{
		return put("query", query);
	}
}

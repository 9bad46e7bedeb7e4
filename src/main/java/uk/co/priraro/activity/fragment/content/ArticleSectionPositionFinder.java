/*
 * Maps each row of a cursor to the zero-based index of the run of equal section_id values it falls
 * in. A new index starts whenever section_id differs from the previous row. Positions that were
 * never recorded map to 0.
 */
package uk.co.priraro.activity.fragment.content;

import android.database.Cursor;

import java.util.HashMap;

public class ArticleSectionPositionFinder {

	private final HashMap<Integer, Integer> articleSections = new HashMap<Integer, Integer>();

	public void find(Cursor data) {
		// The scan starts before the first row and then puts the cursor back where the caller left
		// it.
		int originalPosition = data.getPosition();
		data.moveToPosition(-1);
		findPositions(data);
		data.moveToPosition(originalPosition);
	}

	private void findPositions(Cursor data) {
		int previousSectionId = -1;
		// Example: section ids 7,7,3,7 give indices 0,0,1,2. A repeated id after a different one
		// counts as a new section.
		int sectionCounter = -1;
		while (data.moveToNext()) {
			int currentSectionId = data.getInt(data.getColumnIndex("section_id"));
			if (currentSectionId != previousSectionId) {
				sectionCounter++;
			}
			articleSections.put(data.getPosition(), sectionCounter);
			previousSectionId = currentSectionId;
		}
	}

	public int getPositionFor(int position) {
		return articleSections.containsKey(position) ? articleSections.get(position) : 0;
	}

}

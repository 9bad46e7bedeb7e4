/*
 * Shows an issue-cover layout whose ViewSwitcher moves to its next child on each tap. For example,
 * with two children, taps alternate between the cover and its details.
 */
package uk.co.priraro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ViewSwitcher;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;

public class Highlights extends BaseFragmentActivity {
    private ViewSwitcher vs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_item_issue_cover);
        vs = (ViewSwitcher)findViewById(R.id.issue_cover_details_div);
        vs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNext wraps from the last child back to the first.
                vs.showNext();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

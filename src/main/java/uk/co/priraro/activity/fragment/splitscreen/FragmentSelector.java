/*
 * Compound RelativeLayout row showing an image, a title, a subtitle and a status icon, used as a
 * selectable option. The constructor inflates its child layout into itself and onFinishInflate
 * looks up the children. setSelected restyles the title colour and swaps the status icon.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.priraro.R;

public class FragmentSelector extends RelativeLayout {

	private TextView title;
	private TextView subtitle;
	private ImageView img;
	private ImageView status;

	private int selectedTextColour;
	private int defaultTextColour;

	public FragmentSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both colours are resolved once here, so setSelected only reads fields.
		defaultTextColour = context.getResources().getColor(R.color.txt_h1);
		selectedTextColour = context.getResources().getColor(R.color.economist_brand_red);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this as the parent, attaching the children directly to this row.
		inflater.inflate(R.layout.layout_fragment_selector, this);
	}

	@Override
	protected void onFinishInflate() {
		// Child lookups happen here, so setContent and the setters rely on the view having
		// finished inflating.
		super.onFinishInflate();
		img = (ImageView) findViewById(R.id.fragment_selector_img);
		title = (TextView) findViewById(R.id.fragment_selector_title);
		subtitle = (TextView) findViewById(R.id.fragment_selector_summary);
		status = (ImageView) findViewById(R.id.fragment_selector_status);
	}

	/**
	 * All three arguments are resource ids, not text or bitmaps.
	 */
	public void setContent(int title, int subtitle, int imgResource) {
		this.title.setText(title);
		this.subtitle.setText(subtitle);
		this.img.setImageResource(imgResource);
	}

	public void setTitle(int title) {
		this.title.setText(title);
	}

	public void setSubtitle(int subtitle) {
		this.subtitle.setText(subtitle);
	}

	public void setImage(int imgResource) {
		this.img.setImageResource(imgResource);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			title.setTextColor(selectedTextColour);
			status.setImageResource(R.drawable.option_selected);
		} else {
			title.setTextColor(defaultTextColour);
			status.setImageResource(R.drawable.option_border);
		}
	}

}

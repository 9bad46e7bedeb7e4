/*
 * Shows the chosen country and a sample image of where its CRN appears. The country lives in the
 * arguments bundle and is re-read in onResume. Tapping the country field opens ChangeCRNFragment
 * on the back stack, and that fragment writes the new choice back through setSelectedCRNCountry.
 * The help link opens FeedbackDialogActivity.
 */
package uk.co.priraro.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.FeedbackDialogActivity;
import uk.co.priraro.util.LinkSpanUtil;

public class FindCRNFragment 
	  extends EconomistFragment
	  implements View.OnClickListener
{	
	public static final String SELECTED_COUNTRY = "selected country";

    /**
     * Default country, used until the arguments carry a selection.
     */
    private String selectedCountry = "United States";
    private TextView changeCountry;
	private TextView cannotFindCrn;
	
	/**
	 * Starts with an empty bundle so that setSelectedCRNCountry can always put into getArguments.
	 */
	public FindCRNFragment() 
	{
		Bundle emptyArguments = new Bundle();
		setArguments (emptyArguments);	
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, 
								Bundle savedInstanceState) 
	{
		View layout = inflater.inflate(R.layout.fragment_find_crn, container, false);
		changeCountry = (TextView) layout.findViewById(R.id.crn_country);
		cannotFindCrn = (TextView) layout.findViewById(R.id.crn_help);
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		// Links are set up here, after onCreateView has assigned both text views.
		setupLinks();
	}
	
	private void setupLinks()
	{
		changeCountry.setOnClickListener(this);
		// The help text is built by LinkSpanUtil from the two string resources, with this fragment
		// passed as the click listener.
		cannotFindCrn.setText(LinkSpanUtil.configure(
                                    context,
									R.string.crn_help,
									R.string.crn_help_click,
									this));
		// LinkMovementMethod is what lets clickable spans in the text receive taps.
		cannotFindCrn.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up a country chosen in ChangeCRNFragment once that
		// fragment pops back.
		updateCRNDetails();
	}
	
	private void updateCRNDetails()
	{
		updateSelectedCountry();
		updateCrnCountryField();
		updateCrnSampleImage();
	}

	private void updateSelectedCountry()
	{
		Bundle arguments = getArguments();
		
		// Without the key, the previous selectedCountry value (initially the default) is kept.
		if(arguments != null && arguments.containsKey(SELECTED_COUNTRY))
		{
			selectedCountry = arguments.getString(SELECTED_COUNTRY);
		}
	}
	
	private void updateCrnCountryField()
	{
		View view = getView();
		TextView crnCountryField = (TextView) view.findViewById(R.id.crn_country);
		
		// Builds HTML with the country in bold and the change label underlined, for example label
		// + " <b>Canada</b> (<u>change</u>)".
		crnCountryField.setText(
				Html.fromHtml(
						getResources().getString(R.string.crn_country_label) + " <b>" 
						+ selectedCountry + "</b> (<u>" 
						+ getResources().getString(R.string.crn_change_country_click) + "</u>)"
						)
				);
	}
	
	private void updateCrnSampleImage()
	{
		View view = getView();
		ImageView crnSample = (ImageView) view.findViewById(R.id.crn_sample_image);
		int crnImageId = getCRNImageIdForSelectedCountry();
		crnSample.setImageResource(crnImageId);		
	}

	private int getCRNImageIdForSelectedCountry()
	{
		int imageId;
		// Matching is exact and case-sensitive: "Canada" maps to the US/Canada image, and any
		// unlisted name such as "France" falls to the default image.
		if(selectedCountry.equals("United States") || selectedCountry.equals("Canada"))
		{
			imageId =  R.drawable.crn_sample_us_canada;
		}
		else if(selectedCountry.equals("Australia") || selectedCountry.equals("China"))
		{
			imageId = R.drawable.crn_sample_australia_china;
		}
		else
		{
			imageId = R.drawable.crn_sample_other_includes_uk;
		}
		
		return imageId;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.crn_country:
			
				FragmentTransaction ft = (getActivity()).getSupportFragmentManager().beginTransaction();
				ChangeCRNFragment crnFragment = new ChangeCRNFragment();
				
				// Replaces the register_findCRN container; adding to the back stack lets
				// ChangeCRNFragment pop back to this screen.
				ft.replace(R.id.register_findCRN, crnFragment);
				ft.addToBackStack(null);
				ft.commit();
				
			break;
		
		case R.id.crn_help:
				Intent intent = new Intent(getActivity(), FeedbackDialogActivity.class);
				startActivity(intent);
			break;
		
		default:
			break;
		}
	}

    public void setSelectedCRNCountry(String selectedCountry) {
        // Writes into the arguments bundle instead of the field; the new value takes effect on the
        // next onResume, through updateSelectedCountry.
        getArguments().putString(SELECTED_COUNTRY, selectedCountry);
    }
}

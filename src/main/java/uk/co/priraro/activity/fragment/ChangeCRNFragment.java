/*
 * Lets the user pick a country from a resource array. A tap writes the chosen name into the
 * FindCRNFragment found by tag, then pops the back stack. FindCRNFragment's onResume then reads
 * the new country from its arguments.
 */
package uk.co.priraro.activity.fragment;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import uk.co.priraro.R;

public class ChangeCRNFragment 
	  extends EconomistFragment	
	  implements AdapterView.OnItemClickListener
{
    /**
     * The same array backs the adapter, so a click position indexes straight into it to get the
     * country name.
     */
    private String[] crnCountries;
		
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, 
								Bundle savedInstanceState) 
	{
		View layout = inflater.inflate(R.layout.fragment_change_crn, container, false);
		setupCountriesList(layout);
		return layout;
	}
	
	private void setupCountriesList(View layout)
	{
		ListView list = (ListView) layout.findViewById(android.R.id.list);
		// context is the application context set in EconomistFragment.onAttach.
		crnCountries = context.getResources().getStringArray(R.array.crn_code_countries);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getActivity(), 
							R.layout.list_item_crn_code_countries,	
							R.id.list_item_crn_code_country,
							crnCountries);
		
		list.setAdapter(adapter);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) 
	{
		// The country is stored before the fragment closes, so the value is in place when
		// FindCRNFragment resumes.
		setSelectedCountry(position);	
		closeThisFragment();
	}

	private void setSelectedCountry(int position) 
	{
		// The FindCRNFragment must be registered under its simple class name as tag; otherwise
		// this lookup returns null.
		FindCRNFragment crnFragment = getCRNFragment(); 
		String selectedCountry = crnCountries[position];
		crnFragment.setSelectedCRNCountry(selectedCountry);
	}
	
	private FindCRNFragment getCRNFragment() 
	{
		FragmentManager manager = getActivity().getSupportFragmentManager();
		String findCRNFragment = FindCRNFragment.class.getSimpleName();
		return ((FindCRNFragment) manager.findFragmentByTag(findCRNFragment));
	}
	
	private void closeThisFragment() {
		// Popping the back stack returns to the screen this fragment replaced.
		getFragmentManager().popBackStack();
	}
}

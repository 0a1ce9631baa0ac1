/*
 * Displays answer rows with a check drawable and supports searching them by label. mAnswers holds
 * the full list, and mFilteredAnswers is what getCount and getItem expose; it starts as the same
 * list and is replaced whenever the filter publishes a result. Each row's checked state is worked
 * out against mSelectedAnswers: answers with a negative id are matched by label, all others by id.
 * toggleSelected flips a row's drawable by comparing it with PartialCheckBox.UNSELECTED.
 */
package com.pridenor.rc2module.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.util.FieldUtils;
import com.pridenor.rc2module.views.PartialCheckBox;

import java.util.ArrayList;

public class RC2AnswersAdapter extends ArrayAdapter<RC2Answers> implements Filterable {

	private ArrayList<RC2Answers> mAnswers;
	private ArrayList<RC2Answers> mFilteredAnswers;
	private ArrayList<RC2Answers> mSelectedAnswers;
	private Filter mFilter;

	public RC2AnswersAdapter(Context context, ArrayList<RC2Answers> mAnswers, ArrayList<RC2Answers> mSelectedAnswers) {
		// The base class is given the full list, but getCount and getItem are overridden, so the
		// rows shown come from mFilteredAnswers.
		super(context, R.layout.kiosk_option_list_row, mAnswers);
		this.mAnswers = mAnswers;
		this.mFilteredAnswers = mAnswers;
		this.mSelectedAnswers = mSelectedAnswers;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.kiosk_option_list_row, parent, false);
		}
		// Lookup view for data population
		final TextView tvAnswerName = (TextView) convertView.findViewById(R.id.checkable_row);
		RC2Answers answer = getItem(position);
		tvAnswerName.setText(answer.getLabel());
		tvAnswerName.setTag(answer.getAnswerId());
		// Recycled rows may arrive already checked, so every row is first reset to unchecked.
		setChecked(tvAnswerName, false);

		for (RC2Answers a: mSelectedAnswers) {
			// A negative id is matched by label. For example, an answer with id -1 is checked when
			// any selected answer has the same label.
			if (answer.getAnswerId() < 0) {
				if (answer.getLabel().equals(a.getLabel())) {
					setChecked(tvAnswerName, true);
					break;
				} else {
					setChecked(tvAnswerName, false);
				}
			} else {
				// The ids are compared with equals, so boxed values are compared by value rather
				// than by reference; the loop stops at the first match.
				if (a.getAnswerId().equals(answer.getAnswerId())) {
					setChecked(tvAnswerName, true);
					break;
				} else {
					setChecked(tvAnswerName, false);
				}
			}
		}
		// Return the completed view to render on screen
		return convertView;
	}

	public void setChecked(TextView tv, boolean checked) {
		FieldUtils.swapCheckbox(tv, checked);
	}

	// Toggles the check box when a checkable row is clicked
	public Boolean toggleSelected(TextView tv) {
		// Index 2 is the right-hand drawable, in the order left, top, right, bottom.
		Drawable checkbox = tv.getCompoundDrawables()[2];
		// Any state other than UNSELECTED, including a partial check, is treated as checked and
		// becomes unchecked.
		if (checkbox.getConstantState().equals(PartialCheckBox.UNSELECTED.getConstantState())) {
			setChecked(tv, true);
			return true;
		} else {
			setChecked(tv, false);
			return false;
		}
	}

	@Override
	public int getCount() {
		return mFilteredAnswers.size();
	}

	@Override
	public RC2Answers getItem(int position) {
		return mFilteredAnswers.get(position);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new AnswersFilter();
		}
		return mFilter;
	}

	/**
	 * Filters the answers by label to provide search
	 * capabilities in the list view.
	 */
	private class AnswersFilter extends Filter {
		protected FilterResults performFiltering(CharSequence pattern) {
			// Lowercasing both the pattern and each label makes the match a case-insensitive
			// substring test. For example, "ab" matches "Cabin".
			String filterString = pattern.toString().toLowerCase();
			FilterResults results = new FilterResults();
			// empty filter, reset to get them all back
			if (filterString.length() == 0) {
				// An empty pattern returns the full list instance itself, so getCount and getItem
				// read mAnswers directly again.
				results.values = mAnswers;
				results.count = mAnswers.size();
				// otherwise we filter
			} else {
				ArrayList<RC2Answers> filteredAnswers = new ArrayList<RC2Answers>();
				for (RC2Answers rc2Answers : mAnswers) {
					String label = rc2Answers.getLabel().toLowerCase();
					if (label.contains(filterString)) {
						filteredAnswers.add(rc2Answers);
					}
				}
				results.values = filteredAnswers;
				results.count = filteredAnswers.size();
			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, so getCount and getItem never see the list change under them.
			mFilteredAnswers = (ArrayList<RC2Answers>) results.values;
			// An empty result invalidates the data set instead of reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}

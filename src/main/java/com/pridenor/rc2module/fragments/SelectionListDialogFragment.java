/*
 * Shows a dialog listing the non-archived answers of one form question, lets the user tick them
 * and hands the result to a listener. getInstance packs the arguments and onCreate reads them
 * back. onCreateDialog builds the view and calls getAllAnswers, which loads and filters the
 * answers, seeds the selection and binds the adapter. Row clicks change mSelectedOptions. For
 * single-select and preference questions one pick closes the dialog at once; otherwise Done does.
 * doneSelecting passes the list to the parent fragment or activity captured in onAttach, and
 * search text rebinds the list to a filtered copy.
 */
package com.pridenor.rc2module.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.adapters.RC2AnswersAdapter;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.util.FieldUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectionListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private RC2AnswersAdapter adapter;
	/**
	 * The current selection; every adapter built here gets this same list, so ticks survive search
	 * rebinding, and it is saved across recreation.
	 */
	private ArrayList<RC2Answers> mSelectedOptions;
	private RC2FormQuestion mQuestion;
	/**
	 * The answers offered after filtering; search results are separate copies and never replace
	 * it.
	 */
	private ArrayList<RC2Answers> mAllOptions;
	/**
	 * Answer ids already given; for preference questions the array index is the preference
	 * position.
	 */
	private int[] mExistingAnswers;
	private Integer mQuestionId;
	private ListView mListView;
	private SelectionListFragmentListener mListener;
	private SearchView mSearchView;
	/**
	 * Stays -1 when the argument is missing, since onCreate reads it with that default.
	 */
	private int preferencePosition;
	//ids of the only answers that may be offered; null means no restriction
	private HashSet<Integer> restrictedAnswers;

	public static SelectionListDialogFragment getInstance(RC2FormQuestion question, int[] existingAnswers, int preferencePosition){
		// A null restriction means every non-archived answer is offered.
		return getInstance(question, existingAnswers, preferencePosition, null);
	}
	
	/**
	 * Same as other getInstance but restricts the selectable answers to the given answer ids
	 */
	public static SelectionListDialogFragment getInstance(RC2FormQuestion question, int[] existingAnswers, 
			int preferencePosition, HashSet<Integer> restrictedAnswers){
		SelectionListDialogFragment fragment = new SelectionListDialogFragment();
		Bundle b = new Bundle();
		b.putSerializable("question", question);
		b.putIntArray("existing_answers", existingAnswers);
		b.putInt("preferenceposition", preferencePosition);
		// A null restriction is stored as well, so onCreate's containsKey check passes and reads
		// null back, meaning no restriction.
		b.putSerializable("restrictedanswers", restrictedAnswers);
		fragment.setArguments(b);
		return fragment;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(this.getArguments() != null){
			// setQuestion also caches the question id that getAllAnswers uses for its query.
			this.setQuestion((RC2FormQuestion) this.getArguments().getSerializable("question"));

			mExistingAnswers = this.getArguments().getIntArray("existing_answers");

			//the arrayposition of this preferencelist
			preferencePosition=this.getArguments().getInt("preferenceposition",-1);

			if(this.getArguments().containsKey("restrictedanswers"))
				//only these answers are offered for selection
				restrictedAnswers=(HashSet<Integer>) getArguments().getSerializable("restrictedanswers");
		}

		// After recreation the saved selection replaces the passed-in answers, which getAllAnswers
		// then still uses to drop the answers chosen at other preference positions.
		if(savedInstanceState != null){
			mSelectedOptions = (ArrayList<RC2Answers>) savedInstanceState.getSerializable("selected_answers");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_selection_list, null);

		FieldUtils.removeAutoSuggestFromEditTexts((ViewGroup) v);

		mListView = (ListView) v.findViewById(android.R.id.list);

		mSearchView = (SearchView) v.findViewById(R.id.options_list_search);
		// Expands the search field, then drops its focus so the dialog does not open with it
		// focused.
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		mSearchView.setOnQueryTextListener(this);

		// Must follow the two lookups above, because getAllAnswers binds the adapter to mListView
		// and may show mSearchView.
		this.getAllAnswers();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String selectString = getString(R.string.selection_list_default);
		if(mQuestion.getAnswerType() == RC2FormQuestion.AnswerType.SINGLE_SELECT)
			selectString = getString(R.string.selection_list_single);
		else if(mQuestion.getAnswerType() == RC2FormQuestion.AnswerType.MULTIPLE_SELECT)
			selectString = getString(R.string.selection_list_multiple);

		builder.setTitle(selectString);

		builder.setView(v);
		// No listener here; the real handler is attached in onShow so that tapping Clear does not
		// dismiss the dialog.
		builder.setNegativeButton(R.string.btn_clear, null);
		builder.setPositiveButton(R.string.btn_done, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doneSelecting();
			}

		});

		// Back press does not close it; only Done, or a pick for single-select and preference
		// questions, does. The fragment's own flag is set, since it overrides the dialog's.
		setCancelable(false);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clear();
					}
				});

				View untouchableView = dialog.getWindow().findViewById(R.id.main_form_list_layout);
				// Fixes that layout's width at the width measured on first show, so it no longer
				// follows its content.
				untouchableView.getLayoutParams().width = untouchableView.getMeasuredWidth();

				// Lets the window resize when the soft keyboard opens, keeping the list and search
				// box reachable.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});

		return dialog;
	}

	/**
	 * Example: with restriction {3,5} and answers 3 (archived), 5 and 7, only answer 5 is offered.
	 */
	private void getAllAnswers() {
		String answersQuery = RC2FormQuestion.getAnswersQuery(String.valueOf(mQuestionId));
		Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(answersQuery, null);
		mAllOptions = new ArrayList<RC2Answers>();

		WonderfulCursorWrapper wCursor = new WonderfulCursorWrapper(cursor);
		// On an empty result mAllOptions stays empty, but the cursor is still closed and an empty
		// adapter is still bound.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				RC2Answers theAnswer= new RC2Answers(wCursor);
				if(restrictedAnswers!=null){
					if(restrictedAnswers.contains(theAnswer.getAnswerId()) && !theAnswer.isArchived()){
						mAllOptions.add(theAnswer);
					}
				}
				else if(!theAnswer.isArchived()){
					mAllOptions.add(theAnswer);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		if (mQuestion.getAnswerType() == RC2FormQuestion.AnswerType.PREFERENCE) {
			removePreferenceOptions();
		}

		// A selection restored in onCreate is kept. Otherwise it is built from the existing answer
		// ids, using the same objects as in mAllOptions.
		if (mSelectedOptions == null) {
			mSelectedOptions = new ArrayList<RC2Answers>();
			mSelectedOptions.addAll(getSelectedOptions(mAllOptions));
		}

		adapter = new RC2AnswersAdapter(getActivity(), mAllOptions, mSelectedOptions);

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// Only with more than 25 options is the search box made visible here.
		if (mAllOptions.size() > 25) {
			mSearchView.setVisibility(View.VISIBLE);
		}
	}

	// drops answers already chosen at another preference position
	private void removePreferenceOptions() {
		ArrayList<RC2Answers> newAllOptions = new ArrayList<RC2Answers>();
		int total = mAllOptions.size();
		for (int x = 0; x < total; x++) {
			boolean isInOtherPreferenceList = false;
			// Example: existing [4,9,0] at position 1 drops answer 4 (chosen at position 0) but
			// keeps 9, since that is this position's own answer.
			for(int indexpos=0;indexpos<mExistingAnswers.length;indexpos++){
				if (mExistingAnswers[indexpos] == mAllOptions.get(x).getAnswerId() && indexpos!=preferencePosition)  {
					isInOtherPreferenceList = true;
					break;
				}
			}
			if (!isInOtherPreferenceList) {
				newAllOptions.add(mAllOptions.get(x));
			}
		}
		mAllOptions = newAllOptions;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// if this is from a fragment or from an activity
		if(getParentFragment() != null && getParentFragment() instanceof SelectionListFragmentListener){
			mListener = (SelectionListFragmentListener) getParentFragment();
		} else if(activity instanceof SelectionListFragmentListener){
			mListener = (SelectionListFragmentListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate, so the ticks survive recreation.
		outState.putSerializable("selected_answers", mSelectedOptions);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		TextView checkable = (TextView)view.findViewById(R.id.checkable_row);
		// isChecked is the row's new checked state.
		boolean isChecked = adapter.toggleSelected(checkable);

		RC2Answers answer = (RC2Answers) adapterView.getItemAtPosition(position);

		if (!mQuestion.getAnswerType().equals(RC2FormQuestion.AnswerType.SINGLE_SELECT) && 
				!mQuestion.getAnswerType().equals(RC2FormQuestion.AnswerType.PREFERENCE)) {
			if(isChecked){
				mSelectedOptions.add(answer);
			} else {
				// Removes the first entry equal to answer.
				mSelectedOptions.remove(answer);
			}
		} else {

			if(isChecked){

				// A new pick replaces the single previous entry rather than adding to it.
				if(mSelectedOptions.size() > 0){
					mSelectedOptions.remove(0);
				}
				mSelectedOptions.add(answer);
			} else {
				mSelectedOptions.remove(0);
			}

			// Closes the dialog right away with the one chosen answer, or with an empty list after
			// unticking.
			doneSelecting();

		}

	}

	private void doneSelecting() {
		// Only MULTIPLE_SELECT counts as multi-select; preference questions also pass their
		// position so the listener knows which slot was filled.
		boolean isMultiSelect = mQuestion.getAnswerType().equals(RC2FormQuestion.AnswerType.MULTIPLE_SELECT);
		mListener.listItemsSelected(mSelectedOptions, mQuestion.getQuestionId(), isMultiSelect, preferencePosition);
		this.dismiss();
	}

	public void clear() {
		int total = mListView.getChildCount();
		for (int x = 0; x < total; x++) {
			TextView tv = (TextView)mListView.getChildAt(x).findViewById(R.id.checkable_row);
			adapter.setChecked(tv, false);

			RC2Answers answer = (RC2Answers) mListView.getAdapter().getItem(x);
			mSelectedOptions.remove(answer);
		}
		// The final clear empties the whole selection, including rows off screen; the dialog stays
		// open.
		mSelectedOptions.clear();
	}

	/**
	 * Result order follows mExistingAnswers, and ids with no offered answer are skipped. Example:
	 * ids [7,2] with options 2,7 give [7,2]; a null array gives an empty list.
	 */
	private ArrayList<RC2Answers> getSelectedOptions(ArrayList<RC2Answers> allOptions) {
		ArrayList<RC2Answers> selectedOptions = new ArrayList<RC2Answers>();
		if (mExistingAnswers != null) {
			for (int answerID : mExistingAnswers) {
				for (RC2Answers option : allOptions) {
					if (option.getAnswerId() == answerID) {
						selectedOptions.add(option);
						break;
					}
				}
			}

		}
		return selectedOptions;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters the full list on every change, so successive queries do not narrow each other.
		showSearchResults(newText, mAllOptions);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happened on text change; submit only hides focus.
		mSearchView.clearFocus();
		return true;
	}

	public void showSearchResults(String query, ArrayList<RC2Answers> searchArray) {

		// Example: "  Oslo " becomes "oslo" and keeps every answer whose toString contains it,
		// ignoring case. An empty query restores the full list, and a null array leaves the list
		// unchanged.
		query = query.trim().toLowerCase();

		if (query.isEmpty() && searchArray != null) {
			RC2AnswersAdapter searchAdapter = new RC2AnswersAdapter(getActivity(), searchArray, mSelectedOptions);
			mListView.setAdapter(searchAdapter);

		} else if(searchArray != null) {

			ArrayList<RC2Answers> newArray = new ArrayList<RC2Answers>();
			for(RC2Answers answer : searchArray)
			{
				if (answer.toString().toLowerCase().contains(query))
				{
					newArray.add(answer);
				}
			}  

			RC2AnswersAdapter searchAdapter = new RC2AnswersAdapter(this.getActivity(), newArray, mSelectedOptions);        
			mListView.setAdapter(searchAdapter);

		}
	}

	public void setQuestion(RC2FormQuestion question) {
		this.mQuestion = question;
		// The cached id feeds the answers query and is passed back in listItemsSelected.
		mQuestionId = question.getQuestionId();
	}

	public interface SelectionListFragmentListener {
		/**
		 * position is the preference position, -1 when none was given.
		 */
		public void listItemsSelected(ArrayList<RC2Answers> answers, int questionId, boolean isMultiSelect, int position);
	}
}

/*
 * Shows one user's profile answers as label and value rows inside a plain LinearLayout. The user
 * arrives serialized in the arguments. onResume swaps in MyUser when the id is the signed-in
 * user's, starts a GetRC2UserById load and builds rows from the ProfileField data already
 * available. The task's completion event then rebuilds the rows on status 1 or shows an offline or
 * generic error dialog. Only admins get pull-to-refresh, which forces an API call.
 */
package com.pridenor.hello.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.models.MyUser;
import com.pridenor.hello.models.ProfileField;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.tasks.GetRC2UserById;
import com.pridenor.rc2module.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Profile details of an attendee
 */
public class AttendeeDetailsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout mListView;
    private RC2User mUser;
    private SwipeRefreshLayout mRefreshLayout;

    public AttendeeDetailsFragment() {
    }

    public static AttendeeDetailsFragment getInstance(RC2User user) {
        AttendeeDetailsFragment fragment = new AttendeeDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        if (getArguments() != null) {
            mUser = (RC2User) getArguments().getSerializable("user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee_details, container, false);

        // This is a LinearLayout found under the list id, not a ListView, so buildBody adds each
        // row view to it directly.
        mListView = (LinearLayout) view.findViewById(android.R.id.list);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        BrandingManager.setRefreshLayoutColors(mRefreshLayout);
        // For non-admins the refresh layout is disabled, so their data only reloads through
        // onResume.
        if (Utils.getMyUserType().equals("admin")) {
            mRefreshLayout.setOnRefreshListener(this);
        } else {
            mRefreshLayout.setEnabled(false);
        }
        return view;
    }

    /**
     * Rebuilds every row from scratch, one per question order in the map's iteration order. Each
     * row's label comes from the first field, and its value joins all fields of that order with ",
     * ".
     */
    private void buildBody() {
        mListView.removeAllViews();

        LinkedHashMap<Integer, ArrayList<ProfileField>> profileFields = ProfileField.getProfileFields(mUser.getUserType(), mUser.getUserId());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewRow;
        TextView lblView;
        TextView entryView;
        for (Integer questionOrder : profileFields.keySet()) {
            viewRow = inflater.inflate(android.R.layout.simple_list_item_2, mListView, false);

            ArrayList<ProfileField> items = profileFields.get(questionOrder);

            lblView = (TextView) viewRow.findViewById(android.R.id.text1);
            lblView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.footer_text_size));
            lblView.setTextColor(ContextCompat.getColor(getContext(), R.color.pridenor_medium_gray));
            lblView.setTypeface(null, Typeface.BOLD);
            lblView.setText(items.get(0).getLabel());

            entryView = (TextView) viewRow.findViewById(android.R.id.text2);
            boolean isPrivate = false; //default to false

            // Joining uses each ProfileField's toString. The result is rendered from HTML to plain
            // text and trailing newlines are stripped, so "a\n\n" becomes "a".
            String val = Html.fromHtml(TextUtils.join(", ", items)).toString();
            val = val.replaceAll("(\\n)+$", "");
            if (profileFields.get(questionOrder) != null && profileFields.get(questionOrder).size() > 0) {
                if (profileFields.get(questionOrder).get(0).getMainFieldType() != null) {
                    // Phone and email questions show the user's own phone number or email address
                    // in place of the joined answers.
                    switch (RC2FormQuestion.MainFieldType.toMainFieldType(profileFields.get(questionOrder).get(0).getMainFieldType())) {
                        case PHONE_NUMBER:
                            val = mUser.getPhoneNumber();
                            break;
                        case EMAIL_ADDRESS:
                            val = mUser.getEmailAddress();
                            break;
                        default:
                            break;
                    }
                }

                // Preference answers are numbered in list order. For example, answers A and B
                // become 1: "A" 2: "B" with a trailing space.
                if (profileFields.get(questionOrder).get(0).getAnswerType() == RC2FormQuestion.AnswerType.PREFERENCE) {
                    val = "";
                    int i = 0;
                    for (ProfileField aitem : items) {
                        val += (String.format("%d: \"%s\" ", ++i, aitem.getAnswer()));
                    }
                }

                isPrivate = profileFields.get(questionOrder).get(0).isPrivate(); //Assume that the setting is the same for all
            }

            entryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.footer_text_size));
            entryView.setText(val);

            if (!TextUtils.isEmpty(val) && !isPrivate) {
                // empty or private answers are not shown
                mListView.addView(viewRow);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //If the user id is yours, then use MyUser()
        if (mUser.getUserId().equals(Utils.getMyUserId())) {
            // Swapping mUser first means the refresh below and buildBody both use the signed-in
            // user's object.
            mUser = new MyUser();
        }
        // Passes false for forceApiCall, unlike pull-to-refresh. The rows are built right away and
        // again when the task reports status 1.
        onRefresh(false);
        buildBody();
    }

    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    private void onRefresh(boolean forceApiCall) {
        GetRC2UserById task = new GetRC2UserById(mUser.getUserId(), true, forceApiCall);
        task.execute();
    }

    /**
     * The spinner stops for every status. Status 1 rebuilds the rows, -1 shows the offline dialog,
     * and any other value shows a generic error.
     */
    public void onEvent(GetRC2UserById.GetRC2UserByIdComplete event) {
        mRefreshLayout.setRefreshing(false);

        if (event.getStatus() == 1) {
            buildBody();

        } else if (event.getStatus() == -1) {
            AlertDialogFragment fragment = AlertDialogFragment.getOfflineInstance();
            fragment.show(getChildFragmentManager(), null);

        } else {
            AlertDialogFragment fragment = AlertDialogFragment.getGenericErrorInstance();
            fragment.show(getChildFragmentManager(), null);
        }
    }
}

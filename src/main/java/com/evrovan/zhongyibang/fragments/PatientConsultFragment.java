/*
 * Shows the patient's consultation list. onCreate asks DBAdapter for all stored remarks, and
 * onCreateView asks it for message metadata. Both answers come back through dbCallBack, told apart
 * by request code. Metadata refreshes and refills the members held by ConsultMemberManager. Its
 * change callback then passes the adapter's list to changeConsultMembers and redraws. Each resume
 * asks the app's MQTT service to poll metadata, and tapping a type-0 member hands it to the host
 * activity to open a session.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrovan.zhongyibang.activities.PatientEntryActivity;
import com.evrovan.zhongyibang.adapter.MembersAdapter;
import com.evrovan.zhongyibang.db.DBAdapter;
import com.evrovan.zhongyibang.db.DataBaseHelper;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.models.ConsultRemark;
import com.evrovan.zhongyibang.models.ConsultRemarkManager;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

import java.util.ArrayList;

public class PatientConsultFragment extends Fragment implements
		DataBaseHelper.DBCallBack, ConsultMemberManager.ConsultMemberCallback {

	private Activity activity;
	/**
	 * Request codes passed to DBAdapter and echoed back to dbCallBack, which uses them to tell the
	 * metadata answer from the remarks answer.
	 */
	private static final int META_TYPE = 0;
	private static final int COMM_TYPE = 1;
	private ListView mConsultMembers;
	private MembersAdapter membersAdapter;
	/**
	 * The adapter is built on this same list, so consultMemberCallback fills it in place instead
	 * of replacing it.
	 */
	private ArrayList<ConsultMember> consultMembers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remarks load before any view exists, because their handler only feeds
		// ConsultRemarkManager and touches no view.
		DBAdapter.getALLREMARK(this, COMM_TYPE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.consult_fragment, container,
				false);
		init(view);
		DBAdapter.getALLMSGMETA(this, META_TYPE);
		// Registered only once the adapter exists, because consultMemberCallback calls
		// notifyDataSetChanged on it; onDestroy unregisters.
		ConsultMemberManager.registCallback(this);
		return view;
	}

	private void init(View view) {
		consultMembers = new ArrayList<ConsultMember>();
		mConsultMembers = (ListView) view.findViewById(R.id.consult_members);
		membersAdapter = new MembersAdapter(activity, consultMembers);
		mConsultMembers.setAdapter(membersAdapter);
		mConsultMembers
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions past the list's end, and clicks with no host, are ignored.
						// Only type 0 opens a session; other types do nothing.
						if (position < consultMembers.size()
								&& activity != null) {
							ConsultMember cMember = consultMembers
									.get(position);
							switch (cMember.getType()) {
							case 0:
								gotoIM(cMember);
								break;
							}
						}
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Opens a session through the host, which is a PatientEntryActivity here.
	 */
	protected void gotoIM(ConsultMember member) {
		((PatientEntryActivity) activity).gotoIM(member);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMetaInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConsultMemberManager.unRegistCallback();
	}

	@Override
	public void dbCallBack(Object data, int requestCode) {

		if (requestCode == META_TYPE) {
			// Null metadata leaves the current members and list untouched. Otherwise the manager
			// is refreshed, every row is added, and listeners are told once after the loop.
			if (data != null) {
				ConsultMemberManager.refresh();
				ArrayList<ConsultMember> consultMembers = (ArrayList<ConsultMember>) data;
				for (ConsultMember consultMember : consultMembers) {
					ConsultMemberManager.addConsultMember(consultMember);
				}
				ConsultMemberManager.dataChangedCallBack();
			}

		} else if (requestCode == COMM_TYPE) {
			// Each remark is handed to ConsultRemarkManager in the order the query returned them.
			ArrayList<ConsultRemark> consultRemarks = (ArrayList<ConsultRemark>) data;
			for (ConsultRemark consultRemark : consultRemarks) {
				ConsultRemarkManager.addConsultRemark(consultRemark);
			}
		}
	}

	@Override
	public void consultMemberCallback() {
		// The adapter's own list goes to the manager, then the view is redrawn from it.
		ConsultMemberManager.changeConsultMembers(consultMembers);
		membersAdapter.notifyDataSetChanged();
	}

	private void refreshMetaInfo() {
		Intent intent = new Intent();
		intent.setAction(MqttService.POLL_META);
		// Setting the package aims the intent at this app's own service. Newer Android releases
		// reject implicit service intents that name no package.
		intent.setPackage(activity.getPackageName());
		activity.startService(intent);
	}

}

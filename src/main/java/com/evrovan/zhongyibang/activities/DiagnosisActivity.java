/*
 * Lists body positions and, for the selected one, its symptoms as a multi-choice list. Ticks are
 * kept by symptom name across position switches, and on save the ticked names are joined into one
 * string. The positions come from DataFactory for the sex stored in the user's preferences. A
 * static flag in BaseConfigration is set in onCreate and cleared in onDestroy.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SuperSymptom;
import com.evrovan.zhongyibang.models.SymptomPos;
import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Picks symptoms by body position from the symptom table for the user's sex and answers them as
 * "result". While it is open the symptom table is not swapped (DIAGONOSISRUNNING).
 */
public class DiagnosisActivity extends AppCompatActivity {

    private ArrayList<SymptomPos> positions;
    /**
     * Holds ticked names in the order first ticked. Each name is stored once, so a symptom listed
     * under two positions counts once and shows ticked under both.
     */
    private final LinkedHashSet<String> chosen = new LinkedHashSet<String>();
    /**
     * Backing list of symptomAdapter; showPosition refills it in place, so the adapter keeps the
     * same list object.
     */
    private final ArrayList<String> symptoms = new ArrayList<String>();
    private ArrayAdapter<String> symptomAdapter;
    private ListView symptomList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseConfigration.DIAGONOSISRUNNING = true;
        setContentView(R.layout.activity_diagnosis);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.symptom_select);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The preferences file is named by the user id; a missing gender reads as an empty string.
        String sex = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).getString(BaseConfigration.GENDER, "");
        positions = DataFactory.getSymptomPos(sex);
        ArrayList<String> names = new ArrayList<String>();
        for (SymptomPos pos : positions) {
            names.add(pos.getName());
        }
        ListView positionList = (ListView) findViewById(R.id.positions);
        positionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        positionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, names));
        symptomList = (ListView) findViewById(R.id.symptoms);
        symptomList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        symptomAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, symptoms);
        symptomList.setAdapter(symptomAdapter);
        positionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPosition(position);
            }
        });
        symptomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list toggles the row's check before this listener
                // runs, so the check state already shows the new choice.
                if (symptomList.isItemChecked(position)) {
                    chosen.add(symptoms.get(position));
                } else {
                    chosen.remove(symptoms.get(position));
                }
            }
        });
        // Opens on the first position, which needs DataFactory to give at least one.
        positionList.setItemChecked(0, true);
        showPosition(0);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, the screen stays open and the toast repeats the prompt.
                if (chosen.isEmpty()) {
                    Toast.makeText(DiagnosisActivity.this, R.string.symptom_select, Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuilder result = new StringBuilder();
                for (String name : chosen) {
                    // Example: ticking A, then B, then C gives "A、B、C"; the separator goes only
                    // between names.
                    result.append(result.length() == 0 ? "" : "、").append(name);
                }
                setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
                finish();
            }
        });
    }

    /**
     * ListView keeps check state by row, not by name, so after the rows change each row's check is
     * rebuilt from chosen.
     */
    private void showPosition(int index) {
        symptoms.clear();
        for (SuperSymptom symptom : positions.get(index).getSuperSymptoms()) {
            symptoms.add(symptom.getName());
        }
        symptomAdapter.notifyDataSetChanged();
        for (int i = 0; i < symptoms.size(); i++) {
            symptomList.setItemChecked(i, chosen.contains(symptoms.get(i)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only here, so the flag stays set while the screen sits in the background.
        BaseConfigration.DIAGONOSISRUNNING = false;
    }
}

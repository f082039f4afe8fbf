/*
 * Evaluation screen variant with its own layout, no tag setup, no tags, and the evaluation type
 * "second".
 */
package com.evrovan.zhongyibang.activities;

import com.zenmerix.patient.R;

public class AdditionalEvaluationActivity extends EvaluationActivity {

    @Override
    protected void setContent() {
        setContentView(R.layout.activity_additional_evaluation);
    }

    @Override
    protected void initEvaluationTag() {

    }

    @Override
    protected String[] getTags() {
        return null;
    }

    @Override
    protected String getEvaluationType() {
        return "second";
    }
}

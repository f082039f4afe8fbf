package com.evrovan.zhongyibang.fragments;

import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.models.ConsultMember;

/**
 * The consult tab of NewMainActivity: the session list of PatientConsultFragment, opening a
 * session from this host.
 */
public class ConsultFragment extends PatientConsultFragment {

    @Override
    protected void gotoIM(ConsultMember member) {
        JSInvoker.openIM(getActivity(), member);
    }
}

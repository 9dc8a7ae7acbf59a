/*
 * Base fragment that keeps its arguments bundle in a field and forwards hidden, pause, resume and
 * visibility changes to GrowingIO's VdsAgent. newInstance builds any fragment subclass by
 * reflection and attaches the given arguments before returning it.
 */
package com.zaltanix.ship.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

@Instrumented
public class BaseFragment extends Fragment {

    //保存参数
    protected Bundle args;

    /**
     * Needs an accessible no-argument constructor. If instantiation throws, fragment stays null
     * and setArguments throws NullPointerException. The cast to T is unchecked, so a mismatched
     * clazz fails at the caller's assignment.
     */
    public static <T extends Fragment> T newInstance(Class clazz, Bundle args) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) clazz.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        return (T) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // args is null until onCreate has run.
        args = this.getArguments();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}

/*
 * Base fragment that inflates the layout from setLayoutId, injects xUtils view bindings and passes
 * the root view to initBase. It turns the user-visible hint into two hooks:
 * onFragmentFirstVisible, fired once until the flags are reset, and onFragmentVisibleChange, fired
 * on each show or hide. The hint can arrive before or after the view exists, so setUserVisibleHint
 * and onViewCreated both check it and share the isFirstVisible and isFragmentVisible flags.
 * Resume, pause, hidden and visibility changes are also forwarded to the GrowingIO agent.
 */
package com.zaltanix.ship.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.xutils.x;

@Instrumented
public abstract class BaseFragment extends Fragment {

    private boolean isFirstVisible;
    private boolean isFragmentVisible;
    private boolean isReuseView;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariable();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView is set here so that the identity check in onViewCreated passes for this same
        // view.
        rootView = inflater.inflate(setLayoutId(), container, false);

        x.view().inject(this, rootView);

        initBase(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (rootView == null || rootView == view) {
            rootView = view;
            // This handles a hint that arrived while there was no view yet, when
            // setUserVisibleHint returned early without firing the hooks.
            if (getUserVisibleHint()) {
                if (isFirstVisible) {
                    onFragmentFirstVisible();
                    isFirstVisible = false;
                }
                onFragmentVisibleChange(true);
                isFragmentVisible = true;
            }
        }
        // With reuse on, which is the default set in initVariable, super receives the stored root
        // view rather than the passed one.
        super.onViewCreated(isReuseView ? rootView : view, savedInstanceState);
    }

    protected abstract void initBase(View view);

    protected abstract int setLayoutId();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, only super records the hint; onViewCreated fires the hooks
        // later.
        if (rootView == null) {
            return;
        }
        if (isFirstVisible && isVisibleToUser) {
            onFragmentFirstVisible();
            isFirstVisible = false;
        }
        if (isVisibleToUser) {
            onFragmentVisibleChange(true);
            isFragmentVisible = true;
            return;
        }
        // A hide is reported only if the fragment was marked visible, so repeated false hints fire
        // nothing.
        if (isFragmentVisible) {
            isFragmentVisible = false;
            onFragmentVisibleChange(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the flags here means a later onCreate pass starts again with first-visible
        // pending.
        initVariable();
    }

    /**
     * Resets to the defaults: first-visible pending, not visible, no root view, reuse on.
     */
    private void initVariable() {
        isFirstVisible = true;
        isFragmentVisible = false;
        rootView = null;
        isReuseView = true;
    }

    protected void onFragmentFirstVisible() {
    }

    protected void onFragmentVisibleChange(boolean b) {

    }

    protected boolean isFragmentVisible() {
        return isFragmentVisible;
    }

    protected void reuseView(boolean isReuse) {
        this.isReuseView = isReuse;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
    }
}

/*
 * Extends BaseFragment without adding any members.
 */
package com.pridenor.hello.fragments;

import com.pridenor.rc2module.fragments.BaseFragment;

public class HelloBaseFragment extends BaseFragment {
}

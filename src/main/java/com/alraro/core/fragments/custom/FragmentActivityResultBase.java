package com.alraro.core.fragments.custom;

import android.support.v4.app.Fragment;

/**
 * Base of fragments that start an activity for a result. A support Fragment that calls its own
 * startActivityForResult gets the result back in its onActivityResult, which subclasses override.
 */
public abstract class FragmentActivityResultBase extends Fragment {
}

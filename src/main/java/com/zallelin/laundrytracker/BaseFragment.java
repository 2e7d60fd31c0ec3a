/*
 * Base class for support-library fragments that report through hasData whether they hold data.
 */
package com.zallelin.laundrytracker;

public abstract class BaseFragment extends android.support.v4.app.Fragment {
    
    abstract public boolean hasData();

}

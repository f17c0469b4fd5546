/*
 * Base for a named input of one shader program. Subclasses supply how the location is looked up;
 * the result is cached on first use, and apply hands it to a callback that issues the GL call.
 */
package com.galravex.shader;

import com.utils.Log;

public abstract class GlParam<T extends GlValue> {

    protected final String TAG = Log.getTag(getClass());

    protected final String name;

    protected final int program;

    protected T glValue;

    private int location;

    //----------------------------------------------------------------------------------------------
    // region Main
    //----------------------------------------------------------------------------------------------

    protected void init() {
        // cached location
        getLocation();
    }

    protected abstract int initLocation();

    public int getLocation() {
        // 0 means not looked up yet, so a param whose real location is 0 queries again on every
        // call; -1, the not-found result, is cached like any other value.
        if (location == 0) {
            location = initLocation();
        }
        return location;
    }

    //----------------------------------------------------------------------------------------------
    // endregion Main
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    // region Apply
    //----------------------------------------------------------------------------------------------

    public interface IOnApply {
        void onApply(int location);
    }

    /**
     * Looks the location up first if needed, so apply also works when init was never called.
     */
    public void apply(IOnApply onApply) {
        onApply.onApply(getLocation());
    }

    //----------------------------------------------------------------------------------------------
    // endregion Apply
    //----------------------------------------------------------------------------------------------


    GlParam(int program, String name) {
        this.program = program;
        this.name = name;
    }
}

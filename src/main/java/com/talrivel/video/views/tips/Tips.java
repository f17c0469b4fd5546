/*
 * A named, one-time hint: title and description resource ids, an optional action drawable, a start
 * delay and a list of conditions. Whether it was shown is stored as a boolean preference under its
 * name. Equality and hashing use only that name, so two instances with the same name share both
 * their shown state and their identity in sets or maps.
 */
package com.talrivel.video.views.tips;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.utils.ArrayUtils;
import com.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Tips {

    public interface Condition {
        boolean call();
    }

    private final String name;
    private final List<Condition> conditions;
    private final int titleId;
    private final int descId;
    private final Drawable actionDrawable;
    private final long startDelay;

    public Tips(String name, int titleId, int descId, Drawable actionDrawable) {
        // Default start delay of 1000, which callers pass on to the tip view's show.
        this(name, titleId, descId, 1000, actionDrawable);
    }

    public Tips(String name, int titleId, int descId, long startDelay, Drawable actionDrawable) {
        this.name = name;
        this.titleId = titleId;
        this.descId = descId;
        this.startDelay = startDelay;
        this.actionDrawable = actionDrawable;
        this.conditions = new ArrayList<>();
    }

    public void addCondition(Condition condition) {
        this.conditions.add(condition);
    }

    public void addConditions(Condition... condition) {
        this.conditions.addAll(ArrayUtils.toArrayList(condition));
    }

    /**
     * One true condition is enough and later ones are not evaluated; an empty list returns false,
     * so a tip with no conditions is never eligible.
     */
    public boolean checkConditions() {
        for (Condition condition : conditions) {
            if (condition.call()) return true;
        }
        return false;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getDescId() {
        return descId;
    }

    public Drawable getActionDrawable() {
        return actionDrawable;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public boolean isShowed(SharedPreferences prefs) {
        return prefs.getBoolean(name, false);
    }

    /**
     * Only records the shown flag under the tip's name; displaying the tip is left to the caller.
     */
    public void show(SharedPreferences prefs) {
        PreferencesUtils.savePreference(prefs, name, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tips tips = (Tips) o;
        return Objects.equals(name, tips.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}

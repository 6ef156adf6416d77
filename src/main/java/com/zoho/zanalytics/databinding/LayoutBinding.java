package com.zoho.zanalytics.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

/**
 * What the data-binding processor generates for every layout of the SDK's screens, written by
 * hand: the views are looked up once, and bind() applies the bound values and handlers whenever
 * a variable is set or an observed one changes.
 */
public abstract class LayoutBinding extends ViewDataBinding {
    private boolean dirty;

    protected LayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        root.setTag(null);
        setRootTag(root);
    }

    /** Sets the bound variable: observed when it is observable, applied at the next frame. */
    protected void bindVariable(Object variable) {
        if (variable instanceof Observable) {
            updateRegistration(0, (Observable) variable);
        }
        invalidateAll();
    }

    protected void bind() {
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        bind();
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        dirty = true;
        return true;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}

/*
 * Connects the shake-feedback layout to a DefaultFeedbackModel. The constructor maps 25 views out
 * of root, passes them to ShakeBinding's constructor and keeps bindings[2] as mContainer. setModel
 * and invalidateAll mark mDirtyFlags and request a rebind. executeBindings then reads the model's
 * icons and backgrounds and attaches one reused click listener per action, each forwarding to a
 * model method. With a null model every listener and drawable is set to null.
 */
package com.zoho.zanalytics;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

public class ShakeBindingImpl extends ShakeBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; slots 9 to 24 are found through
        // these ids, and the constructor reads slots 0 to 24.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.main_activity_card_face, 9);
        sViewsWithIds.put(R.id.civ_touchview, 10);
        sViewsWithIds.put(R.id.main_activity_card_back, 11);
        sViewsWithIds.put(R.id.mail_detail, 12);
        sViewsWithIds.put(R.id.anoyn_switch, 13);
        sViewsWithIds.put(R.id.email, 14);
        sViewsWithIds.put(R.id.sv_feedback_text, 15);
        sViewsWithIds.put(R.id.et_feedback, 16);
        sViewsWithIds.put(R.id.hellofab, 17);
        sViewsWithIds.put(R.id.ll_undo, 18);
        sViewsWithIds.put(R.id.iv_undo, 19);
        sViewsWithIds.put(R.id.ll_redo, 20);
        sViewsWithIds.put(R.id.iv_redo, 21);
        sViewsWithIds.put(R.id.iv_send, 22);
        sViewsWithIds.put(R.id.iv_next, 23);
        sViewsWithIds.put(R.id.iv_back, 24);
    }

    private final LinearLayout mContainer;
    /**
     * Bit value 1 marks a model change and 2 marks a full invalidation; executeBindings rebinds
     * when either bit (mask 3) is set.
     */
    private long mDirtyFlags;
    private OnClickListenerImpl mOnClickListenerImpl;
    private OnClickListenerImpl1 mOnClickListenerImpl1;
    private OnClickListenerImpl2 mOnClickListenerImpl2;
    private OnClickListenerImpl3 mOnClickListenerImpl3;
    private OnClickListenerImpl4 mOnClickListenerImpl4;
    private OnClickListenerImpl5 mOnClickListenerImpl5;

    public ShakeBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 25 is the size of the bindings array, one slot for each index 0 to 24 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 25, sIncludes, sViewsWithIds));
    }

    private ShakeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (Switch) bindings[13], (ImageView) bindings[3], (ImageView) bindings[4], (ImageView) bindings[5], (TouchView) bindings[10], (TextView) bindings[14], (EditText) bindings[16], (FrameLayout) bindings[0], (JpFab) bindings[17], (ImageView) bindings[24], (ImageView) bindings[23], (ImageView) bindings[21], (ImageView) bindings[22], (ImageView) bindings[19], (LinearLayout) bindings[8], (LinearLayout) bindings[7], (LinearLayout) bindings[20], (LinearLayout) bindings[6], (LinearLayout) bindings[18], (RelativeLayout) bindings[12], (RelativeLayout) bindings[11], (RelativeLayout) bindings[9], (RelativeLayout) bindings[1], (ScrollView) bindings[15]);
        // -1 sets every bit; invalidateAll at the end of the constructor replaces it with 2, so
        // the first executeBindings pass runs.
        mDirtyFlags = -1;
        // These three tool icons keep string tags after binding, while the other bound views have
        // their tags cleared to null.
        this.arrow.setTag("arrow");
        this.blur.setTag("blur");
        this.scribble.setTag("scribble");
        this.feedbackContainer.setTag(null);
        this.cancelLayout.setTag(null);
        this.flipLayout.setTag(null);
        this.sendLayout.setTag(null);
        this.toolsLayout.setTag(null);
        this.mContainer = (LinearLayout) bindings[2];
        this.mContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setModel(DefaultFeedbackModel model) {
        // The bit is set under the lock before the rebind request, so executeBindings sees bit 1
        // when it runs.
        this.mModel = model;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only BR.model is accepted, and its value must be a DefaultFeedbackModel or the cast
        // throws; any other id returns false.
        if (BR.model == variableId) {
            setModel((DefaultFeedbackModel) variable);
            return variableSet;
        }
        variableSet = false;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor registers 0 observed local fields, so there is never a field change to
        // handle.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any dirty bit is waiting for executeBindings.
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags instead of ORing, so a pending model bit 1 is replaced by 2;
            // both fall inside mask 3, so a rebind still happens.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing the flags inside the lock means a change that arrives during
            // this pass sets a fresh bit and triggers another pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        DefaultFeedbackModel model = this.mModel;
        Drawable mModelMaskIcon = null;
        OnClickListenerImpl5 mModelOnCancelClickedAndroidViewViewModelJavaLangObjectNull = null;
        Drawable mModelGetEditor = null;
        Drawable mModelGetArrowIcon = null;
        Drawable mModelGetBrushIcon = null;
        OnClickListenerImpl mModelOnSendClickedAndroidViewViewModelJavaLangObjectNull = null;
        OnClickListenerImpl1 mModelOnScribbleClickedAndroidViewViewModelJavaLangObjectNull = null;
        OnClickListenerImpl2 mModelOnArrowClickedAndroidViewViewModelJavaLangObjectNull = null;
        OnClickListenerImpl3 mModelOnFlipClickedAndroidViewViewModelJavaLangObjectNull = null;
        OnClickListenerImpl4 mModelOnBlurClickedAndroidViewViewModelJavaLangObjectNull = null;
        Drawable mModelGetBrushColor = null;
        // With a null model these locals stay null, and the block below then clears every
        // listener, image and background it sets.
        if ((3 & dirtyFlags) != 0 && model != null) {
            mModelMaskIcon = model.getMaskIcon();
            mModelGetEditor = model.getEditor();
            mModelGetArrowIcon = model.getArrowIcon();
            mModelGetBrushIcon = model.getBrushIcon();
            if (this.mOnClickListenerImpl == null) {
                this.mOnClickListenerImpl = new OnClickListenerImpl();
            }
            mModelOnSendClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl.withModel(model);
            Drawable mModelGetBrushColor2 = model.getBrushColor();
            if (this.mOnClickListenerImpl1 == null) {
                this.mOnClickListenerImpl1 = new OnClickListenerImpl1();
            }
            mModelOnScribbleClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl1.withModel(model);
            if (this.mOnClickListenerImpl2 == null) {
                this.mOnClickListenerImpl2 = new OnClickListenerImpl2();
            }
            mModelOnArrowClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl2.withModel(model);
            if (this.mOnClickListenerImpl3 == null) {
                this.mOnClickListenerImpl3 = new OnClickListenerImpl3();
            }
            mModelOnFlipClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl3.withModel(model);
            if (this.mOnClickListenerImpl4 == null) {
                this.mOnClickListenerImpl4 = new OnClickListenerImpl4();
            }
            mModelOnBlurClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl4.withModel(model);
            if (this.mOnClickListenerImpl5 == null) {
                this.mOnClickListenerImpl5 = new OnClickListenerImpl5();
            }
            mModelOnCancelClickedAndroidViewViewModelJavaLangObjectNull = this.mOnClickListenerImpl5.withModel(model);
            mModelGetBrushColor = mModelGetBrushColor2;
        }
        // Arrow, blur and scribble get click listeners and icons, with blur showing the mask icon
        // and scribble the brush icon. The cancel, flip and send layouts get listeners.
        // toolsLayout's background comes from getBrushColor and mContainer's from getEditor.
        if ((dirtyFlags & 3) != 0) {
            this.arrow.setOnClickListener(mModelOnArrowClickedAndroidViewViewModelJavaLangObjectNull);
            ImageViewBindingAdapter.setImageDrawable(this.arrow, mModelGetArrowIcon);
            this.blur.setOnClickListener(mModelOnBlurClickedAndroidViewViewModelJavaLangObjectNull);
            ImageViewBindingAdapter.setImageDrawable(this.blur, mModelMaskIcon);
            this.scribble.setOnClickListener(mModelOnScribbleClickedAndroidViewViewModelJavaLangObjectNull);
            ImageViewBindingAdapter.setImageDrawable(this.scribble, mModelGetBrushIcon);
            this.cancelLayout.setOnClickListener(mModelOnCancelClickedAndroidViewViewModelJavaLangObjectNull);
            this.flipLayout.setOnClickListener(mModelOnFlipClickedAndroidViewViewModelJavaLangObjectNull);
            this.sendLayout.setOnClickListener(mModelOnSendClickedAndroidViewViewModelJavaLangObjectNull);
            ViewBindingAdapter.setBackground(this.toolsLayout, mModelGetBrushColor);
            ViewBindingAdapter.setBackground(this.mContainer, mModelGetEditor);
        }
    }

    /**
     * Forwards send clicks. Each listener object is created once per binding and re-pointed by
     * withModel on every rebind. withModel returns null for a null model, so the view then gets no
     * listener.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            // model is non-null here, because a listener is attached only when withModel received
            // a non-null model.
            this.model.onSendClicked(arg0);
        }
    }

    /**
     * Same pattern, forwarding scribble-icon clicks.
     */
    public static class OnClickListenerImpl1 implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl1 withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.model.onScribbleClicked(arg0);
        }
    }

    /**
     * Forwards arrow-icon clicks.
     */
    public static class OnClickListenerImpl2 implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl2 withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.model.onArrowClicked(arg0);
        }
    }

    /**
     * Forwards flip-layout clicks.
     */
    public static class OnClickListenerImpl3 implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl3 withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.model.onFlipClicked(arg0);
        }
    }

    /**
     * Forwards blur-icon clicks.
     */
    public static class OnClickListenerImpl4 implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl4 withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.model.onBlurClicked(arg0);
        }
    }

    /**
     * Forwards cancel-layout clicks.
     */
    public static class OnClickListenerImpl5 implements View.OnClickListener {
        private DefaultFeedbackModel model;

        public OnClickListenerImpl5 withModel(DefaultFeedbackModel value) {
            this.model = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.model.onCancelClicked(arg0);
        }
    }
}

package androidx.databinding;

/** The app's binding component (generated per app by the data-binding processor): no binding adapters of its own. */
public interface DataBindingComponent {
}

package androidx.databinding;

/**
 * The app's binder mapper, which DataBindingUtil creates by this name: the data-binding processor
 * would generate it; here it is written by hand and hands on to the SDK's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.zoho.zanalytics.DataBinderMapperImpl());
    }
}

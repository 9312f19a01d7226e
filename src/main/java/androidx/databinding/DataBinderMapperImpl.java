package androidx.databinding;

/**
 * The app's root data-binding mapper, which DataBindingUtil creates by this name (the data-binding
 * compiler writes it in the app build; no library holds it): it adds the app module's mapper, whose
 * collectDependencies() brings in the mappers of the modules and libraries it uses.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.solviria.app.DataBinderMapperImpl());
  }
}

// Stand-in for the data-binding mapper that the waveformSeekBar library (com.masoudss) ships; no
// Maven registry serves the library. The library has no binding layouts, so this mapper knows
// none: every lookup answers null / 0, as a module without layouts does.
package com.masoudss.waveformseekbar;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) { return null; }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) { return null; }

    @Override
    public int getLayoutId(String tag) { return 0; }

    @Override
    public String convertBrIdToString(int id) { return null; }
}

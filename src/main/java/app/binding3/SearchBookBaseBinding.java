/*
 * Abstract binding that exposes a SmartRefreshLayout and a RecyclerView for search results as
 * public final fields, each assigned once in the constructor. It declares no model variable.
 */
package app.binding3;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class SearchBookBaseBinding extends androidx.databinding.ViewDataBinding {

  public final SmartRefreshLayout refreshLayout;

  public final RecyclerView searchBookRecyclerView;

  protected SearchBookBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SmartRefreshLayout refreshLayout, RecyclerView searchBookRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.refreshLayout = refreshLayout;
    this.searchBookRecyclerView = searchBookRecyclerView;
  }
}

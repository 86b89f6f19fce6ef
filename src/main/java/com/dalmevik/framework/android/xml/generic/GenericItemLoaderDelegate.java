/*
 * Adds completion and per-item callbacks; the item callback also says whether the data came from
 * the cache.
 */
package com.dalmevik.framework.android.xml.generic;

import com.dalmevik.framework.android.util.LoaderDelegate;

public interface GenericItemLoaderDelegate extends LoaderDelegate{

    public void loaderFinished(Object loader, int resultCount);

    public void loaderItemReady(Object loader, GenericItem item, boolean fromCache);

}

/*
 * Callback interface handing one GlassResourceManager to its receiver through onBean.
 */
package com.mirovio.holo.holo.helper.callback;

import com.mirovio.holo.holo.bean.GlassResourceManager;

public interface BeanCallback {
    void onBean(GlassResourceManager bean);
}

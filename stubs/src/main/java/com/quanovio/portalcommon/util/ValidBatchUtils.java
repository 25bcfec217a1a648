/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.util;

import com.quanovio.plugin.base.exception.ZTBusinessException;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ObjectUtils;

public class ValidBatchUtils {

    /** Throws when any of the named properties of the bean is null or empty. */
    public static void isNotEmpty(Object bean, String[] fields) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(bean);
        for (String field : fields) {
            if (ObjectUtils.isEmpty(wrapper.getPropertyValue(field))) {
                throw new ZTBusinessException(field + "不能为空");
            }
        }
    }
}

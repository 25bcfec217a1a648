/* Stand-in for the maker's plugin library, which is not served: only what the log platform calls. */
package com.quanovio.plugin.common.util;

import org.springframework.beans.BeanUtils;

/** Copies the readable properties of one bean onto the writable ones of another. */
public class BeanMapper {

    public static void copy(Object source, Object target) {
        BeanUtils.copyProperties(source, target);
    }

    public static <T> T map(Object source, Class<T> type) {
        T target = BeanUtils.instantiateClass(type);
        copy(source, target);
        return target;
    }
}
